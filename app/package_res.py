#!/usr/bin/env python3
"""Packages the app's resources with Debian's aapt, for the compiler and for Robolectric.

usage: package_res.py MANIFEST RES_DIR AARS_DIR OUT_DIR R_DIR TEST_CLASSES_DIR

Writes OUT_DIR/AndroidManifest.xml (with ${applicationId} filled in), OUT_DIR/resources.ap_ (the app's
and the libraries' resources, linked against Android 10's framework-res.apk) and the libraries' R classes
under R_DIR. The app's own R is the checked-in R.java, whose ids res/values/public.xml pins, so the
generated one is dropped. TEST_CLASSES_DIR/com/android/tools/test_config.properties points Robolectric
at the manifest and the resource apk.
"""
import os
import re
import shutil
import subprocess
import sys

APP_ID = 'com.prilavo.stocktracker'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'

manifest, res_dir, aars_dir, out_dir, r_dir, test_classes = sys.argv[1:7]
os.makedirs(out_dir, exist_ok=True)
shutil.rmtree(r_dir, ignore_errors=True)
os.makedirs(r_dir)
merged = os.path.join(out_dir, 'AndroidManifest.xml')
with open(manifest) as f:
    text = f.read().replace('${applicationId}', APP_ID)
with open(merged, 'w') as f:
    f.write(text)

apk = os.path.join(out_dir, 'resources.ap_')
libs = sorted(d for d in os.listdir(aars_dir) if os.path.isdir(os.path.join(aars_dir, d, 'res')))
with open(os.path.join(aars_dir, 'packages.txt')) as f:
    packages = f.read().strip()
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', merged, '-I', FRAMEWORK,
       '-S', res_dir] + [a for d in libs for a in ('-S', os.path.join(aars_dir, d, 'res'))] + [
       '--extra-packages', packages, '-J', r_dir, '-F', apk]
subprocess.run(cmd, check=True)

os.remove(os.path.join(r_dir, *APP_ID.split('.'), 'R.java'))
# The libraries' styleable ColorStateListItem lost android:lStar (see unpack_libs.py); core reads it.
for root, _, files in os.walk(r_dir):
    for name in files:
        path = os.path.join(root, name)
        with open(path) as f:
            text = f.read()
        m = re.search(r'public static final int ColorStateListItem_lStar\s*=\s*(\w+);', text)
        if m and 'ColorStateListItem_android_lStar' not in text:
            text = text.replace(m.group(0), m.group(0) +
                                '\n        public static final int ColorStateListItem_android_lStar = %s;' % m.group(1))
            with open(path, 'w') as f:
                f.write(text)

config_dir = os.path.join(test_classes, 'com', 'android', 'tools')
os.makedirs(config_dir, exist_ok=True)
with open(os.path.join(config_dir, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
            % (os.path.abspath(merged), os.path.abspath(apk), APP_ID))

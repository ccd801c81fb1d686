#!/usr/bin/env python3
"""Unpacks the Android libraries for the build.

usage: unpack_libs.py LIB_FILES_DIR CLASSES_DIR AARS_DIR

Every jar, and the classes.jar and libs/*.jar of every AAR, is merged into CLASSES_DIR (service files
are concatenated; META-INF/*.kotlin_module files come along, Kotlin needs them to see top-level
functions). Each AAR's res/ and AndroidManifest.xml go to AARS_DIR/<name>/, adjusted so that Android 10's
aapt accepts them:
  - <id name="x"/> (aapt2 shorthand) becomes <item type="id" name="x"/>;
  - folders qualified -v31 and above (they reference Android 12 resources) are left out;
  - layouts using constraintlayout attributes (material's time picker and clock), and constraintlayout's own
    resources, are left out (unused here);
  - a dimen written as a fraction becomes an <item type="dimen" format="fraction">;
  - android:lStar (Android 12) is dropped; package_res.py adds the R field back.
AARS_DIR/packages.txt lists the package of each library that has resources.
"""
import io
import os
import re
import shutil
import sys
import zipfile

lib_dir, classes_dir, aars_dir = sys.argv[1:4]
shutil.rmtree(aars_dir, ignore_errors=True)
os.makedirs(aars_dir)
os.makedirs(classes_dir, exist_ok=True)
services = {}


def merge_jar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith('/') or re.match(r'META-INF/[^/]+\.(SF|RSA|DSA|MF)$', name):
                continue
            if name.startswith('META-INF/services/'):
                services.setdefault(name, []).append(jar.read(name).decode())
                continue
            target = os.path.join(classes_dir, name)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, 'wb') as out:
                out.write(jar.read(name))


def too_new(folder):
    m = re.search(r'-v(\d+)', folder)
    return m is not None and int(m.group(1)) >= 31


def adjust(path, text):
    if '/values' in path:
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',
                      r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    return re.sub(r'\n[^\n]*<attr name="android:lStar"[^\n]*|\s+android:lStar="[^"]*"', '', text)


packages = []
for file in sorted(os.listdir(lib_dir)):
    path = os.path.join(lib_dir, file)
    if file.endswith('.jar'):
        with open(path, 'rb') as f:
            merge_jar(f.read())
        continue
    if not file.endswith('.aar'):
        continue
    name = file[:-4]
    with zipfile.ZipFile(path) as aar:
        names = aar.namelist()
        for entry in names:
            if entry == 'classes.jar' or re.match(r'libs/[^/]+\.jar$', entry):
                merge_jar(aar.read(entry))
        res = [e for e in names if e.startswith('res/') and not e.endswith('/')]
        if not res or name.startswith('constraintlayout'):
            continue
        manifest = aar.read('AndroidManifest.xml').decode()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        for entry in res:
            if too_new(entry.split('/')[1]):
                continue
            text = aar.read(entry)
            if entry.endswith('.xml'):
                text = text.decode()
                if '/layout' in entry and ('layout_constraint' in text or re.search(r'/material_(clock|time)', entry)):
                    continue
                text = adjust(entry, text).encode()
            target = os.path.join(aars_dir, name, entry)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, 'wb') as out:
                out.write(text)

for name, parts in services.items():
    target = os.path.join(classes_dir, name)
    os.makedirs(os.path.dirname(target), exist_ok=True)
    with open(target, 'w') as out:
        out.write('\n'.join(p.strip() for p in parts) + '\n')
with open(os.path.join(aars_dir, 'packages.txt'), 'w') as out:
    out.write(':'.join(sorted(set(packages))) + '\n')

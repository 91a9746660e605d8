#!/usr/bin/env python3
"""Unpacks the aars that Maven copied, links the resources with aapt v1 and writes the R classes.

Run by Maven in generate-sources: python3 build/android_resources.py <framework-res.apk>.
- classes.jar and libs/*.jar of each aar go into target/classes (test-only aars: target/test-classes);
- each aar's res/ is rewritten where aapt v1 cannot read what aapt2 accepts;
- one aapt run makes every R class (constant ids: the app switches on R.id) and the resources APK;
- Robolectric finds the app through com/android/tools/test_config.properties.
Nothing is done again while the inputs are unchanged.
"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, 'target')
FRAMEWORK = sys.argv[1]
MAIN = os.path.join(BASE, 'src', 'main')
OUT = os.path.join(TARGET, 'android')
GEN = os.path.join(TARGET, 'generated-sources', 'r')
APK = os.path.join(OUT, 'resources.ap_')
# Newer than the API 29 framework that links them: left out (only API 31+ uses them).
NEWER = re.compile(r'-v(3[0-9])$')
# Attributes the API 29 framework does not have, with their ids in the framework the tests run on.
MISSING_ATTRS = ('lStar', 'fontVariationSettings', 'ttcIndex')
MISSING_ATTR_IDS = {'lStar': 0x01010647, 'fontVariationSettings': 0x01010570, 'ttcIndex': 0x0101056f}


def inputs_digest(aars):
    h = hashlib.sha1()
    for path in sorted(aars) + [__file__, FRAMEWORK]:
        h.update(path.encode())
        h.update(str(os.path.getmtime(path)).encode())
    for root in (os.path.join(MAIN, 'res'), os.path.join(MAIN, 'assets')):
        for d, _, files in sorted(os.walk(root)):
            for f in sorted(files):
                p = os.path.join(d, f)
                h.update(p.encode())
                with open(p, 'rb') as fh:
                    h.update(fh.read())
    with open(os.path.join(MAIN, 'AndroidManifest.xml'), 'rb') as fh:
        h.update(fh.read())
    return h.hexdigest()


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                tmp = os.path.join(OUT, 'jar.tmp')
                with open(tmp, 'wb') as fh:
                    fh.write(z.read(name))
                with zipfile.ZipFile(tmp) as jar:
                    for entry in jar.namelist():
                        if entry.endswith('.class') or not (entry.endswith('/') or entry.startswith('META-INF/')):
                            jar.extract(entry, dest)
                os.remove(tmp)


def inline_macros(text, macros):
    return re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)].strip(), text)


def fix_values(text):
    """Rewrites what aapt2 accepts and aapt v1 does not."""
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]+"', r'\1', text)
    text = re.sub(r'<attr format="[^"]+" (name="android:[^"]+")', r'<attr \1', text)
    text = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+%)</dimen>',
                  r'<item type="dimen" name="\1" format="fraction">\2</item>', text)
    for attr in MISSING_ATTRS:
        text = re.sub(r'\s*<attr name="android:%s"\s*/>' % attr, '', text)
        text = re.sub(r'\s*<item name="android:%s">[^<]*</item>' % attr, '', text)
    return text


def fix_xml(text):
    for attr in MISSING_ATTRS:
        text = re.sub(r'\s+android:%s="[^"]*"' % attr, '', text)
    return text


def missing_styleable_attrs(aar):
    """(styleable, attr) pairs of the aar's R.txt that name a framework attribute left out."""
    with zipfile.ZipFile(aar) as z:
        if 'R.txt' not in z.namelist():
            return set()
        text = z.read('R.txt').decode('utf-8')
    return set(re.findall(r'int styleable (\w+)_android_(%s) ' % '|'.join(MISSING_ATTRS), text))


def restore_styleable_attrs(pairs):
    """Puts the left-out framework attributes back into the generated styleables (sorted ids,
    shifted indexes), so library code finds e.g. ColorStateListItem_android_lStar at run time."""
    for path in glob.glob(os.path.join(GEN, '**', 'R.java'), recursive=True):
        with open(path) as fh:
            text = fh.read()
        for name, attr in sorted(pairs):
            array = re.search(r'public static final int\[\] %s = \{([^}]*)\};' % name, text)
            if not array or ' %s_android_%s ' % (name, attr) in text:
                continue
            ids = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', array.group(1))]
            pos = sum(1 for v in ids if v < MISSING_ATTR_IDS[attr])
            ids.insert(pos, MISSING_ATTR_IDS[attr])
            end = text.find('public static final int[]', array.end())
            end = len(text) if end < 0 else end
            block = re.sub(r'(public static final int %s_\w+ = )(\d+);' % name,
                           lambda m: m.group(1) + str(int(m.group(2)) + (int(m.group(2)) >= pos)) + ';',
                           text[array.end():end])
            block = '\n        public static final int %s_android_%s = %d;' % (name, attr, pos) + block
            text = (text[:array.start()] + 'public static final int[] %s = {\n            %s\n        };' % (
                name, ', '.join('0x%08x' % v for v in ids)) + block + text[end:])
        with open(path, 'w') as fh:
            fh.write(text)


def unpack_res(aar, dest):
    """Returns the aar's package when it has resources, else None."""
    with zipfile.ZipFile(aar) as z:
        package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        names = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not names:
            return None
        macros = {}
        for name in names:
            if name.endswith('.xml') and name.split('/')[1].startswith('values'):
                macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(name).decode('utf-8')))
        for name in names:
            folder = name.split('/')[1]
            if NEWER.search(folder):
                continue
            data = z.read(name)
            path = os.path.join(dest, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            if name.endswith('.xml'):
                text = inline_macros(data.decode('utf-8'), macros)
                text = fix_values(text) if folder.startswith('values') else fix_xml(text)
                if folder.startswith('layout'):
                    text = re.sub(r'"@id/', '"@+id/', text)
                data = text.encode('utf-8')
            with open(path, 'wb') as fh:
                fh.write(data)
    return package


def main():
    main_aars = glob.glob(os.path.join(TARGET, 'aar', 'main', '*.aar'))
    main_names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in glob.glob(os.path.join(TARGET, 'aar', 'test', '*.aar'))
                 if os.path.basename(a) not in main_names]
    stamp = os.path.join(OUT, 'stamp')
    digest = inputs_digest(main_aars + test_aars)
    if os.path.exists(stamp) and open(stamp).read() == digest and os.path.exists(APK) \
            and os.path.isdir(os.path.join(TARGET, 'classes', 'androidx')):
        print('android resources: up to date')
        return
    shutil.rmtree(OUT, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(OUT)
    os.makedirs(GEN)
    classes = os.path.join(TARGET, 'classes')
    test_classes = os.path.join(TARGET, 'test-classes')
    packages, res_dirs = [], []
    for aar in sorted(main_aars):
        unpack_classes(aar, classes)
        dest = os.path.join(OUT, 'res', os.path.basename(aar)[:-4])
        package = unpack_res(aar, dest)
        if package:
            packages.append(package)
            res_dirs.append(os.path.join(dest, 'res'))
    for aar in test_aars:
        unpack_classes(aar, test_classes)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', os.path.join(MAIN, 'AndroidManifest.xml'), '-I', FRAMEWORK, '-J', GEN, '-F', APK]
    if os.path.isdir(os.path.join(MAIN, 'res')):
        cmd += ['-S', os.path.join(MAIN, 'res')]
    for d in res_dirs:
        cmd += ['-S', d]
    if os.path.isdir(os.path.join(MAIN, 'assets')):
        cmd += ['-A', os.path.join(MAIN, 'assets')]
    cmd += ['--extra-packages', ':'.join(sorted(set(packages)))]
    subprocess.run(cmd, check=True)
    pairs = set()
    for aar in main_aars:
        pairs |= missing_styleable_attrs(aar)
    restore_styleable_attrs(pairs)
    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as fh:
        fh.write('android_merged_manifest=%s\n' % os.path.join(MAIN, 'AndroidManifest.xml'))
        fh.write('android_resource_apk=%s\n' % APK)
        fh.write('android_custom_package=com.pelveren.lercenker\n')
    with open(stamp, 'w') as fh:
        fh.write(digest)


if __name__ == '__main__':
    main()

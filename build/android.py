#!/usr/bin/env python3
"""Android steps Maven lacks, run in `initialize` (see pom.xml):
unpacks the AARs that maven-dependency-plugin listed, puts their classes on the class paths, compiles the app's and the
libraries' resources with Debian's aapt into target/resources.ap_ (and the libraries' R classes), merges the libraries'
manifest entries into target/AndroidManifest.xml and tells Robolectric where both are."""
import glob, os, re, shutil, subprocess, zipfile
import xml.etree.ElementTree as ET

TARGET = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'online.evdebex.app'
ANDROID = 'http://schemas.android.com/apk/res/android'
TOOLS = 'http://schemas.android.com/tools'
ET.register_namespace('android', ANDROID)
ET.register_namespace('tools', TOOLS)


def aars(name):
    with open(os.path.join(TARGET, name)) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p]


def explode(jar, into):
    with zipfile.ZipFile(jar) as z:
        for entry in z.namelist():
            if not entry.startswith('META-INF/') or entry.endswith('.kotlin_module'):
                z.extract(entry, into)


def unpack(aar, classes):
    """Unpacks an AAR once into target/aars/ and its jars into the given class folder."""
    folder = os.path.join(TARGET, 'aars', os.path.basename(aar)[:-4])
    if not os.path.exists(os.path.join(folder, '.done')):
        shutil.rmtree(folder, ignore_errors=True)
        zipfile.ZipFile(aar).extractall(folder)
        for jar in glob.glob(os.path.join(folder, 'classes.jar')) + glob.glob(os.path.join(folder, 'libs', '*.jar')):
            explode(jar, classes)
        open(os.path.join(folder, '.done'), 'w').close()
    return folder


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/(\w+)', out))


def fix_res(folder, known):
    """A copy of a library's res/ that aapt v1 reads: no folders above v29, no unknown android: attributes, long id form."""
    src, dst = os.path.join(folder, 'res'), os.path.join(folder, 'res-aapt')
    if os.path.exists(dst):
        return dst
    os.makedirs(dst)
    unknown = lambda name: name not in known
    for sub in os.listdir(src):
        version = re.search(r'-v(\d+)', sub)
        if version and int(version.group(1)) > 29:
            continue
        for path in glob.glob(os.path.join(src, sub, '*')):
            out = os.path.join(dst, sub, os.path.basename(path))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not path.endswith('.xml'):
                shutil.copy(path, out)
                continue
            text = open(path, encoding='utf-8').read()
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>',
                          lambda m: '' if unknown(m.group(1)) else m.group(0), text)
            text = re.sub(r'<attr name="android:(\w+)"\s*/>', lambda m: '' if unknown(m.group(1)) else m.group(0), text)
            text = re.sub(r'\sandroid:(\w+)="[^"]*"', lambda m: '' if unknown(m.group(1)) else m.group(0), text)
            open(out, 'w', encoding='utf-8').write(text)
    return dst


def merge_manifest(folders):
    """The app's manifest with the libraries' permissions and application entries, as Gradle's merger would give."""
    tree = ET.parse('src/main/AndroidManifest.xml')
    root, app = tree.getroot(), tree.getroot().find('application')
    name = lambda e: e.get('{%s}name' % ANDROID)
    have = {(e.tag, name(e)): e for e in list(root) + list(app)}
    for folder in folders:
        lib = ET.fromstring(open(os.path.join(folder, 'AndroidManifest.xml'), encoding='utf-8').read()
                            .replace('${applicationId}', PACKAGE))
        entries = [(root, e) for e in lib if e.tag in ('uses-permission', 'queries')]
        entries += [(app, e) for e in (lib.find('application') if lib.find('application') is not None else [])]
        for parent, e in entries:
            for el in e.iter():
                for attr in [a for a in el.attrib if a.startswith('{%s}' % TOOLS)]:
                    del el.attrib[attr]
            key = (e.tag, name(e))
            if key in have and e.tag != 'queries':
                known = {(c.tag, name(c)) for c in have[key]}
                have[key].extend(c for c in e if (c.tag, name(c)) not in known)
            else:
                have[key] = e
                parent.append(e)
    tree.write(os.path.join(TARGET, 'AndroidManifest.xml'), encoding='utf-8', xml_declaration=True)


def main():
    main_aars, test_aars = aars('aars-main.txt'), aars('aars-test.txt')
    folders = [unpack(a, os.path.join(TARGET, 'classes')) for a in main_aars]
    folders += [unpack(a, os.path.join(TARGET, 'test-classes')) for a in test_aars if a not in main_aars]
    merge_manifest(folders)
    known = framework_attrs()
    res, packages = [], []
    for folder in folders:
        if os.path.isdir(os.path.join(folder, 'res')):
            res += ['-S', fix_res(folder, known)]
        r_txt = os.path.join(folder, 'R.txt')
        if os.path.exists(r_txt) and os.path.getsize(r_txt):
            packages.append(ET.parse(os.path.join(folder, 'AndroidManifest.xml')).getroot().get('package'))
    gen = os.path.join(TARGET, 'generated-sources', 'aapt')
    os.makedirs(gen, exist_ok=True)
    manifest, apk = os.path.abspath(os.path.join(TARGET, 'AndroidManifest.xml')), os.path.abspath(os.path.join(TARGET, 'resources.ap_'))
    subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest,
                    '-S', 'src/main/res', *res, '-I', FRAMEWORK, '-J', gen,
                    '--extra-packages', ':'.join(sorted(set(packages))), '-F', apk], check=True)
    # The app's own R.java is the hand-written one in src/main/java.
    os.remove(os.path.join(gen, *PACKAGE.split('.'), 'R.java'))
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write(f'android_resource_apk={apk}\nandroid_merged_manifest={manifest}\nandroid_custom_package={PACKAGE}\n')


main()

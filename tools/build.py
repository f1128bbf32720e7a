#!/usr/bin/env python3
"""Build step between Maven's dependency resolution and the compilers.

1. Unpacks each AAR on the class path: classes.jar into target/classes, res/ rewritten for aapt 1.
2. Pins fix/R.java's numbers with a generated values/public.xml and runs aapt once, giving
   resources.ap_, the app's R (com.beldelin.tea.mobile.R) and one R class per library.
3. Writes com/android/tools/test_config.properties for Robolectric.
4. Points the app's placeholder hosts at the backend stand-in: target/hosts (for -Djdk.net.hosts.file)
   and target/backend.p12, its TLS key, which the test JVM trusts (-Djavax.net.ssl.trustStore).
"""
import os, re, shutil, socket, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
SRC = os.path.join(ROOT, 'src/main/java')
RES = os.path.join(ROOT, 'src/main/res')
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PKG = 'com.beldelin.tea.mobile'
HOSTS = ('api.example backend.example service.example api.service.example server.example im-backend.example '
         'api.chat-service.example tea-api.example app.example music-api.example media.example api.host.example '
         'api.backend.example teahouse.example tea.example studio.example meeting.example webapi.amap.com').split()


def fresh(path):
    shutil.rmtree(path, ignore_errors=True)
    os.makedirs(path)
    return path


def rewrite_res(res):
    """aapt 1 reads only what API 29's aapt understood."""
    for d in os.listdir(res):
        m = re.search(r'-v(\d+)$', d)
        if m and int(m.group(1)) > 29:
            shutil.rmtree(os.path.join(res, d))
    macros = {}
    for d in os.listdir(res):
        for name in os.listdir(os.path.join(res, d)):
            p = os.path.join(res, d, name)
            if d.startswith('values'):
                text = open(p, encoding='utf-8').read()
                for mname, val in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                    macros[mname] = val.strip()
    for d in os.listdir(res):
        for name in os.listdir(os.path.join(res, d)):
            p = os.path.join(res, d, name)
            if not name.endswith('.xml'):
                continue
            text = orig = open(p, encoding='utf-8').read()
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
            text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<attr [^>]*name="android:[^>]*>',
                          lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
            text = re.sub(r'<dimen name="([^"]+)">([-\d.]+%)</dimen>',
                          r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
            text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            if d.startswith('layout'):
                text = text.replace('"@id/', '"@+id/')
            if text != orig:
                open(p, 'w', encoding='utf-8').write(text)


def unpack_aars():
    listing = open(os.path.join(T, 'aar-classpath.txt')).read().strip()
    classes = os.path.join(T, 'classes')
    os.makedirs(classes, exist_ok=True)
    libs = []
    for aar in [p for p in listing.split(os.pathsep) if p]:
        name = os.path.basename(aar)[:-4]
        out = fresh(os.path.join(T, 'aars', name))
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        jar = os.path.join(out, 'classes.jar')
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for e in z.namelist():
                    if e.startswith('META-INF/') and not e.endswith('.kotlin_module'):
                        continue
                    z.extract(e, classes)
        pkg = re.search(r'package="([^"]+)"', open(os.path.join(out, 'AndroidManifest.xml')).read()).group(1)
        res = os.path.join(out, 'res')
        if os.path.isdir(res):
            rewrite_res(res)
        libs.append((pkg, res if os.path.isdir(res) else None, os.path.join(out, 'R.txt')))
    return libs


def read_fix_r():
    """(type, name, id) from fix/R.java, names as resource names."""
    text = open(os.path.join(SRC, 'com/beldelin/tea/mobile/fix/R.java'), encoding='utf-8').read()
    out, kind = [], None
    for line in text.splitlines():
        m = re.search(r'class (\w+) \{', line)
        if m and m.group(1) != 'R':
            kind = m.group(1)
        m = re.search(r'int (\w+) = (\d+);', line)
        if m and kind:
            out.append((kind, m.group(1), int(m.group(2))))
    return out


def existing_resources(res):
    have = set()
    for d in os.listdir(res):
        kind = d.split('-')[0]
        for name in os.listdir(os.path.join(res, d)):
            p = os.path.join(res, d, name)
            if kind == 'values':
                for t, n in re.findall(r'<(string|color|style|dimen|array|string-array|integer|bool)\s+name="([^"]+)"',
                                       open(p, encoding='utf-8').read()):
                    have.add((t, n.replace('.', '_')))
            else:
                have.add((kind, name.split('.')[0]))
    return have


def app_res():
    """src/main/res plus values/public.xml and values/fix_ids.xml made from fix/R.java."""
    out = os.path.join(T, 'app-res')
    shutil.rmtree(out, ignore_errors=True)
    shutil.copytree(RES, out)
    have = existing_resources(out)
    styles = {}
    for p in os.listdir(os.path.join(out, 'values')):
        for n in re.findall(r'<style\s+name="([^"]+)"', open(os.path.join(out, 'values', p), encoding='utf-8').read()):
            styles[n.replace('.', '_')] = n
    public, ids = [], []
    for kind, name, num in read_fix_r():
        if kind == 'id':
            ids.append(f'  <item type="id" name="{name}"/>')
        elif (kind, name) not in have:
            continue
        if kind == 'style':
            name = styles[name]
        public.append(f'  <public type="{kind}" name="{name}" id="0x{num:08x}"/>')
    with open(os.path.join(out, 'values', 'public.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(public) + '\n</resources>\n')
    with open(os.path.join(out, 'values', 'fix_ids.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(ids) + '\n</resources>\n')
    return out


def manifest():
    """The manifest with its ${packageName} placeholder filled in, as Gradle would."""
    out = os.path.join(T, 'AndroidManifest.xml')
    with open(out, 'w', encoding='utf-8') as f:
        f.write(open(MANIFEST, encoding='utf-8').read().replace('${packageName}', PKG))
    return out


def read_symbols(path):
    """R.txt lines keyed by (type, name)."""
    out = {}
    for line in open(path):
        parts = line.split(' ', 3)
        if len(parts) == 4:
            out[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return out


def write_r(pkg, names, merged, gen):
    by_type = {}
    for key in names:
        if key in merged:
            by_type.setdefault(key[0], []).append((key[1],) + merged[key])
    lines = [f'package {pkg};', '', 'public final class R {']
    for t in sorted(by_type):
        lines.append(f'  public static final class {t} {{')
        for name, jtype, value in sorted(by_type[t]):
            if jtype == 'int[]':
                value = 'new int[] ' + value
            lines.append(f'    public static {jtype} {name} = {value};')
        lines.append('  }')
    lines.append('}')
    d = os.path.join(gen, *pkg.split('.'))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'R.java'), 'w') as f:
        f.write('\n'.join(lines) + '\n')


def aapt(libs):
    gen = fresh(os.path.join(T, 'generated-sources', 'r'))
    sym = fresh(os.path.join(T, 'symbols'))
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', manifest(), '-S', app_res()]
    for _, res, _ in libs:
        if res:
            cmd += ['-S', res]
    assets = os.path.join(ROOT, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    ap = os.path.join(T, 'resources.ap_')
    cmd += ['-I', FRAMEWORK, '-F', ap, '-m', '-J', gen, '--output-text-symbols', sym]
    subprocess.run(cmd, check=True)
    merged = read_symbols(os.path.join(sym, 'R.txt'))
    done = {PKG}
    for pkg, _, rtxt in libs:
        if pkg in done or not os.path.exists(rtxt):
            continue
        done.add(pkg)
        write_r(pkg, read_symbols(rtxt).keys(), merged, gen)
    return ap


def test_config(ap):
    d = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={os.path.join(T, "AndroidManifest.xml")}\nandroid_resource_apk={ap}\nandroid_custom_package={PKG}\n')


def backend(ip):
    with open(os.path.join(T, 'hosts'), 'w') as f:
        f.write(f'127.0.0.1 localhost {socket.gethostname()}\n' + ''.join(f'{ip} {h}\n' for h in HOSTS))
    ks = os.path.join(T, 'backend.p12')
    if not os.path.exists(ks):
        subprocess.run(['keytool', '-genkeypair', '-keystore', ks, '-storetype', 'PKCS12', '-storepass', 'backend',
                        '-alias', 'backend', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650',
                        '-dname', 'CN=backend.example', '-ext', 'SAN=' + ','.join('dns:' + h for h in HOSTS)],
                       check=True, capture_output=True)


if __name__ == '__main__':
    os.makedirs(T, exist_ok=True)
    backend(sys.argv[1] if len(sys.argv) > 1 else '127.0.0.1')
    test_config(aapt(unpack_aars()))

#!/usr/bin/env python3
"""Android side of the Maven build: puts the AARs' classes on the class path, then builds the
resource table and every R with Debian's aapt.

Usage: android_res.py BUILD_DIR (run from the project root; Maven passes its target folder).

aapt stops unless attr is the first type, but the code's numeric ids put anim at type 0x01
(aapt2's alphabetical order) and attr at 0x04. So aapt is handed the anim entries of public.xml at
0x04, and afterwards types 0x01 and 0x04 of package 0x7f are swapped back: in the R.java files and
in the .ap_ (resources.arsc and every compiled XML file).
"""
import os, re, shutil, struct, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.velderex.mobile'
# Packages whose R the code imports, besides the libraries that carry resources.
EXTRA_PACKAGES = ['com.velderex.mobile.photobooth', 'com.facebook.login']
TEST_ONLY = ('androidx.test.',)


def unpack_aars(build):
    """Unzips each AAR, its classes into the class path; returns (res dirs, their packages)."""
    res_dirs, packages = [], []
    aars = os.path.join(build, 'aars')
    for name in sorted(os.listdir(aars)):
        if not name.endswith('.aar'):
            continue
        out = os.path.join(build, 'aar', name[:-4])
        classes = os.path.join(build, 'test-classes' if name.startswith(TEST_ONLY) else 'classes')
        if not os.path.isdir(out):
            with zipfile.ZipFile(os.path.join(aars, name)) as z:
                z.extractall(out)
            jars = [os.path.join(out, 'classes.jar')]
            libs = os.path.join(out, 'libs')
            if os.path.isdir(libs):
                jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
            for jar in jars:
                if os.path.isfile(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(classes, [m for m in z.namelist() if not m.startswith('META-INF/')])
        res = os.path.join(out, 'res')
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
            manifest = open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    return res_dirs, packages


def swap(value):
    """Swaps types 0x01 and 0x04 of package 0x7f in a resource id."""
    if value >> 24 == 0x7f and (value >> 16) & 0xff in (1, 4):
        return (value & 0xff00ffff) | ((5 - ((value >> 16) & 0xff)) << 16)
    return value


def swap_word(buf, offset):
    struct.pack_into('<I', buf, offset, swap(struct.unpack_from('<I', buf, offset)[0]))


def swap_value(buf, offset):
    """A Res_value at offset: size u16, res0 u8, dataType u8, data u32."""
    if buf[offset + 3] in (0x01, 0x02, 0x07, 0x08):
        swap_word(buf, offset + 4)


def patch_type(buf, start, size):
    """A ResTable_type chunk: its id byte, then every entry's values."""
    header_size, = struct.unpack_from('<H', buf, start + 2)
    buf[start + 8] = 5 - buf[start + 8] if buf[start + 8] in (1, 4) else buf[start + 8]
    flags = buf[start + 9]
    count, entries_start = struct.unpack_from('<II', buf, start + 12)
    for i in range(count):
        if flags & 0x01:  # sparse: u16 index, u16 offset / 4
            off = struct.unpack_from('<H', buf, start + header_size + i * 4 + 2)[0] * 4
        else:
            off = struct.unpack_from('<I', buf, start + header_size + i * 4)[0]
            if off == 0xffffffff:
                continue
        entry = start + entries_start + off
        entry_size, entry_flags = struct.unpack_from('<HH', buf, entry)
        if entry_flags & 0x0001:  # complex: parent, count, then maps
            swap_word(buf, entry + 8)
            maps, = struct.unpack_from('<I', buf, entry + 12)
            for m in range(maps):
                swap_word(buf, entry + entry_size + m * 12)
                swap_value(buf, entry + entry_size + m * 12 + 4)
        else:
            swap_value(buf, entry + entry_size)


def swap_type_names(buf, pool):
    """In the package's type string pool, swaps the names at index 0 (attr) and 3 (anim)."""
    count, _, flags, strings_start = struct.unpack_from('<IIII', buf, pool + 8)
    offsets = struct.unpack_from('<%dI' % count, buf, pool + 28)
    utf8 = flags & (1 << 8)
    def text_at(i):  # both names are four characters long
        at = pool + strings_start + offsets[i]
        at += 2
        return at, 4 if utf8 else 8
    (a, n), (b, _) = text_at(0), text_at(3)
    first, fourth = bytes(buf[a:a + n]), bytes(buf[b:b + n])
    buf[a:a + n], buf[b:b + n] = fourth, first


def patch_arsc(data):
    buf = bytearray(data)
    table_header, = struct.unpack_from('<H', buf, 2)
    pos = table_header
    while pos < len(buf):
        ctype, header_size, size = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0200 and struct.unpack_from('<I', buf, pos + 8)[0] == 0x7f:
            type_strings, = struct.unpack_from('<I', buf, pos + 268)
            swap_type_names(buf, pos + type_strings)
            sub = pos + header_size
            while sub < pos + size:
                stype, _, ssize = struct.unpack_from('<HHI', buf, sub)
                if stype == 0x0202 and buf[sub + 8] in (1, 4):
                    buf[sub + 8] = 5 - buf[sub + 8]
                elif stype == 0x0201:
                    patch_type(buf, sub, ssize)
                sub += ssize
        pos += size
    return bytes(buf)


def patch_xml(data):
    buf = bytearray(data)
    if len(buf) < 8 or struct.unpack_from('<H', buf, 0)[0] != 0x0003:
        return data
    pos = struct.unpack_from('<H', buf, 2)[0]
    while pos < len(buf):
        ctype, header_size, size = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0180:
            for at in range(pos + header_size, pos + size, 4):
                swap_word(buf, at)
        elif ctype == 0x0102:
            ext = pos + header_size
            attr_start, attr_size, attr_count = struct.unpack_from('<HHH', buf, ext + 8)
            for i in range(attr_count):
                swap_value(buf, ext + attr_start + i * attr_size + 12)
        pos += size
    return bytes(buf)


def patch_apk(path):
    tmp = path + '.tmp'
    with zipfile.ZipFile(path) as src, zipfile.ZipFile(tmp, 'w') as dst:
        for info in src.infolist():
            data = src.read(info)
            if info.filename == 'resources.arsc':
                data = patch_arsc(data)
            elif info.filename.endswith('.xml'):
                data = patch_xml(data)
            dst.writestr(info, data)
    os.replace(tmp, path)


def main():
    build = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else 'target')
    for d in ('classes', 'test-classes'):
        os.makedirs(os.path.join(build, d), exist_ok=True)
    res_dirs, packages = unpack_aars(build)

    # The app's res, with public.xml's anim ids handed over at type 0x04.
    res = os.path.join(build, 'aapt-res')
    shutil.rmtree(res, ignore_errors=True)
    shutil.copytree('src/main/res', res)
    public = os.path.join(res, 'values', 'public.xml')
    text = open(public, encoding='utf-8').read()
    open(public, 'w', encoding='utf-8').write(
        re.sub(r'(type="anim"[^>]*id="0x7f)01', r'\g<1>04', text))

    gen = os.path.join(build, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(build, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
           '-S', res]
    for d in res_dirs:
        cmd += ['-S', d]
    if os.path.isdir('src/main/assets'):
        cmd += ['-A', 'src/main/assets']
    cmd += ['-I', FRAMEWORK, '-J', gen, '--extra-packages',
            ':'.join(sorted(set(packages + EXTRA_PACKAGES) - {APP_PACKAGE})), '-F', apk]
    subprocess.run(cmd, check=True)

    hexid = re.compile(r'0x7f0([14])([0-9a-f]{4})')
    for root, _, files in os.walk(gen):
        for f in files:
            p = os.path.join(root, f)
            s = open(p, encoding='utf-8').read()
            open(p, 'w', encoding='utf-8').write(
                hexid.sub(lambda m: '0x7f0%d%s' % (5 - int(m.group(1)), m.group(2)), s))
    patch_apk(apk)

    config = os.path.join(build, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as out:
        out.write('android_merged_manifest=%s\n' % os.path.abspath('src/main/AndroidManifest.xml'))
        out.write('android_resource_apk=%s\n' % apk)
        out.write('android_custom_package=%s\n' % APP_PACKAGE)


if __name__ == '__main__':
    main()

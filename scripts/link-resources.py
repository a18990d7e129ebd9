#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin
copied to target/aar, links every resource with Debian's aapt v1 into target/resources.ap_ and
writes the test_config.properties that Robolectric reads.

What aapt v1 rejects in the libraries' res is rewritten on copies under target/res, never in the
AARs themselves. Usage: link-resources.py <Capacitor's src/main folder>
"""
import glob
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

CAPACITOR = sys.argv[1]
TARGET = os.path.abspath("target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# Folders for API 30 and up name framework attributes that the API 29 framework-res lacks.
NEWER_API = re.compile(r"-v3\d\b")


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as archive:
        for name in archive.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                zipfile.ZipFile(io.BytesIO(archive.read(name))).extractall(dest)


def copy_res(aar, dest):
    with zipfile.ZipFile(aar) as archive:
        package = re.search(rb'package="([^"]+)"', archive.read("AndroidManifest.xml")).group(1)
        for name in archive.namelist():
            parts = name.split("/")
            if parts[0] == "res" and len(parts) == 3 and parts[2] and not NEWER_API.search(parts[1]):
                path = os.path.join(dest, parts[1], parts[2])
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as out:
                    out.write(archive.read(name))
    return package.decode()


def fix_styleable(match):
    # A framework attr in a styleable is a reference, not a definition: no format, no repeats.
    seen = set()

    def fix(attr):
        attr = attr.group(0)
        if "android:lStar" in attr:
            # Unknown to API 29; a private attr keeps the field name core's bytecode reads.
            attr = '<attr name="android_lStar" format="float"/>'
        elif 'name="android:' in attr:
            attr = re.sub(r' format="[^"]*"', "", attr)
        if attr in seen:
            return ""
        seen.add(attr)
        return attr

    return re.sub(r"<attr [^>]*/>", fix, match.group(0))


def rewrite(res_dirs):
    values = [f for d in res_dirs for f in glob.glob(os.path.join(d, "values*", "*.xml"))]
    macros = {}
    for path in values:
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>',
                                      open(path, encoding="utf-8").read()):
            macros[name] = value
    for d in res_dirs:
        ids = set()
        for path in glob.glob(os.path.join(d, "*", "*.xml")):
            text = open(path, encoding="utf-8").read()
            ids.update(re.findall(r'"@\+id/(\w+)"', text))
            new = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], text)
            new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", new)
            new = re.sub(r'<id name="(\w+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<dimen name="(\w+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', new)
            new = re.sub(r'<declare-styleable [^>]*>.*?</declare-styleable>', fix_styleable, new, flags=re.S)
            if new != text:
                open(path, "w", encoding="utf-8").write(new)
        # An id that a layout defines with @+id is declared in values too, so that public.xml and
        # forward @id references find it.
        with open(os.path.join(d, "values", "zz_layout_ids.xml"), "w") as out:
            out.write("<resources>%s</resources>\n" % "".join(
                '<item type="id" name="%s"/>' % i for i in sorted(ids)))


def main():
    res_root = os.path.join(TARGET, "res")
    gen = os.path.join(TARGET, "generated-sources", "r")
    assets = os.path.join(TARGET, "assets")
    for d in (res_root, gen, assets):
        shutil.rmtree(d, ignore_errors=True)
    shutil.copytree("src/main/res", os.path.join(res_root, "app"))
    shutil.copytree(os.path.join(CAPACITOR, "res"), os.path.join(res_root, "capacitor"))
    res_dirs = [os.path.join(res_root, "app"), os.path.join(res_root, "capacitor")]
    packages = ["com.getcapacitor.android"]
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar", "main", "*.aar"))):
        unpack_classes(aar, os.path.join(TARGET, "classes"))
        dest = os.path.join(res_root, os.path.basename(aar)[:-4])
        package = copy_res(aar, dest)
        if os.path.isdir(dest):
            res_dirs.append(dest)
        # The committed androidx.coordinatorlayout.R is the one compiled.
        if package != "androidx.coordinatorlayout":
            packages.append(package)
    for aar in glob.glob(os.path.join(TARGET, "aar", "test", "*.aar")):
        unpack_classes(aar, os.path.join(TARGET, "test-classes"))
    rewrite(res_dirs)
    shutil.copytree(os.path.join(CAPACITOR, "assets"), assets)
    shutil.copytree("src/main/assets", assets, dirs_exist_ok=True)
    os.makedirs(gen)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", "src/main/AndroidManifest.xml", "-A", assets, "-I", FRAMEWORK,
               "--extra-packages", ":".join(sorted(set(packages))),
               "-J", gen, "-F", os.path.join(TARGET, "resources.ap_")]
    for d in res_dirs:
        command += ["-S", d]
    subprocess.run(command, check=True)
    # The committed R class stays the one compiled.
    os.remove(os.path.join(gen, "com", "zaltator", "app", "R.java"))
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n" % (
            os.path.abspath("src/main/AndroidManifest.xml"), os.path.join(TARGET, "resources.ap_"),
            "com.zaltator.app"))


if __name__ == "__main__":
    main()

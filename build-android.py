#!/usr/bin/env python3
"""Build step run by Maven at generate-sources (see pom.xml).

Unpacks every AAR that Maven copied to target/aar-files, puts its classes on the class path
(target/classes), makes R.java for the app and each library with Debian's aapt, and writes the
config that Robolectric reads to find the manifest, resources and assets.
"""
import glob
import os
import re
import subprocess
import zipfile

BASE = os.path.dirname(os.path.abspath(__file__))
TARGET = os.path.join(BASE, "target")
AAR_FILES = os.path.join(TARGET, "aar-files")
AAR_DIR = os.path.join(TARGET, "aar")
CLASSES = os.path.join(TARGET, "classes")
GEN = os.path.join(TARGET, "generated-sources", "aapt")
MANIFEST = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
RES = os.path.join(BASE, "src", "main", "res")
ASSETS = os.path.join(BASE, "src", "main", "assets")
RESOURCES_APK = os.path.join(TARGET, "resources.ap_")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.tortelor.stwidgets"


def extract_jar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith(".class"):
                z.extract(name, dest)


def unpack(aar):
    name = os.path.basename(aar)[:-len(".aar")]
    out = os.path.join(AAR_DIR, name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.isfile(jar):
            extract_jar(jar, CLASSES)
    return out


def library_package(lib):
    with open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8") as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def main():
    os.makedirs(CLASSES, exist_ok=True)
    os.makedirs(GEN, exist_ok=True)
    res_dirs, packages = [RES], []
    for aar in sorted(glob.glob(os.path.join(AAR_FILES, "*.aar"))):
        lib = unpack(aar)
        res = os.path.join(lib, "res")
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
        r_txt = os.path.join(lib, "R.txt")
        if os.path.isfile(r_txt) and os.path.getsize(r_txt) > 0:
            packages.append(library_package(lib))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK]
    for res in res_dirs:
        cmd += ["-S", res]
    if os.path.isdir(ASSETS):
        cmd += ["-A", ASSETS]
    cmd += ["-J", GEN, "--extra-packages", ":".join(sorted(set(packages))), "-F", RESOURCES_APK]
    subprocess.run(cmd, check=True)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_resource_apk=%s\n" % RESOURCES_APK)
        f.write("android_merged_assets=%s\n" % ASSETS)
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main()

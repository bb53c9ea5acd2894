#!/usr/bin/env python3
"""Build step called by the pom (generate-sources): does what the Android Gradle plugin would.

- unpacks each AAR that maven-dependency-plugin copied to target/aars: its classes.jar and
  libs/*.jar go into target/classes, its res/ and R.txt into target/aar-res/<name>/;
- compiles src/main/res with the libraries' resources through Debian's aapt 1 into
  target/resources.ap_, and writes each library package's R class (only the fields its R.txt
  lists) to target/generated-sources/r; the app's own R.java stays the committed one;
- writes com/android/tools/test_config.properties, through which Robolectric finds the
  compiled resources and the manifest.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
APP_PACKAGE = "py.cardus.docx2audio"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")


def unpack_aars():
    classes = os.path.join(T, "classes")
    os.makedirs(classes, exist_ok=True)
    libs = []
    for aar in sorted(os.listdir(os.path.join(T, "aars"))):
        name = aar[:-4]
        out = os.path.join(T, "aar-res", name)
        shutil.rmtree(out, ignore_errors=True)
        os.makedirs(out)
        with zipfile.ZipFile(os.path.join(T, "aars", aar)) as z:
            for entry in z.namelist():
                if entry.startswith("res/") or entry in ("R.txt", "AndroidManifest.xml"):
                    z.extract(entry, out)
                elif entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    jar = z.extract(entry, out)
                    with zipfile.ZipFile(jar) as j:
                        for member in j.namelist():
                            if member != "META-INF/MANIFEST.MF":
                                j.extract(member, classes)
        package = re.search(r'package="([^"]+)"', open(os.path.join(out, "AndroidManifest.xml")).read()).group(1)
        rtxt = os.path.join(out, "R.txt")
        has_symbols = os.path.exists(rtxt) and os.path.getsize(rtxt) > 0
        libs.append((name, package, out, has_symbols))
    return libs


def mend_library_resources(libs):
    """Rewrites what aapt 1 cannot read in the unpacked copies under target/ only."""
    for _, _, out, _ in libs:
        for folder, _, files in os.walk(os.path.join(out, "res")):
            if not os.path.basename(folder).startswith("values"):
                continue
            for f in files:
                path = os.path.join(folder, f)
                text = open(path, encoding="utf-8").read()
                mended = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                mended = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", mended)
                mended = re.sub(r'(<attr name="android:[^"]+") format="[^"]*"', r"\1", mended)
                if mended != text:
                    open(path, "w", encoding="utf-8").write(mended)


def write_forward_ids(libs, folder):
    """aapt 1 refuses an @id/ used before its @+id/: declare every id of app and libraries."""
    ids = set()
    dirs = [os.path.join(ROOT, "src/main/res")] + [os.path.join(out, "res") for _, _, out, _ in libs]
    for d in dirs:
        for sub, _, files in os.walk(d):
            for f in files:
                if f.endswith(".xml"):
                    ids.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', open(os.path.join(sub, f), encoding="utf-8").read()))
    os.makedirs(os.path.join(folder, "values"), exist_ok=True)
    with open(os.path.join(folder, "values", "ids.xml"), "w") as out:
        out.write("<resources>\n" + "".join(f'  <item type="id" name="{i}"/>\n' for i in sorted(ids)) + "</resources>\n")


def run_aapt(libs, gen):
    extra = [package for _, package, _, has_symbols in libs if has_symbols and package != APP_PACKAGE]
    ids_dir = os.path.join(T, "aapt-ids")
    write_forward_ids(libs, ids_dir)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "--min-sdk-version", "26", "--target-sdk-version", "34",
           "-M", MANIFEST, "-I", FRAMEWORK, "-S", os.path.join(ROOT, "src/main/res")]
    for _, _, out, _ in libs:
        if os.path.isdir(os.path.join(out, "res")):
            cmd += ["-S", os.path.join(out, "res")]
    cmd += ["-S", ids_dir, "--extra-packages", ":".join(sorted(set(extra))),
            "-J", gen, "-F", os.path.join(T, "resources.ap_")]
    subprocess.run(cmd, check=True)


def write_library_r_classes(libs, gen):
    """Keeps in each library package's R only the fields its R.txt lists."""
    r_dir = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    app_r = open(os.path.join(gen, *APP_PACKAGE.split("."), "R.java"), encoding="utf-8").read()
    wanted = {}
    for _, package, out, has_symbols in libs:
        if not has_symbols or package == APP_PACKAGE:
            continue
        for line in open(os.path.join(out, "R.txt"), encoding="utf-8"):
            parts = line.split()
            if len(parts) >= 3:
                wanted.setdefault(package, set()).add((parts[1], parts[2]))
    # Splits the generated R into its inner classes and their fields.
    classes = re.findall(r"public static final class (\w+) \{(.*?)\n    \}", app_r, re.S)
    for package, fields in wanted.items():
        body = []
        for rtype, content in classes:
            members = []
            for decl in re.findall(r"(public static (?:final )?int(?:\[\])? (\w+)\s*=.*?;)", content, re.S):
                if (rtype, decl[1]) in fields:
                    members.append("        " + decl[0].replace("public static final", "public static"))
            if members:
                body.append(f"    public static final class {rtype} {{\n" + "\n".join(members) + "\n    }")
        path = os.path.join(r_dir, *package.split("."), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w", encoding="utf-8") as f:
            f.write(f"package {package};\n\npublic final class R {{\n" + "\n".join(body) + "\n}\n")


def write_test_config():
    folder = os.path.join(T, "classes", "com", "android", "tools")
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "test_config.properties"), "w") as f:
        f.write(f"android_resource_apk={os.path.join(T, 'resources.ap_')}\n"
                f"android_merged_manifest={MANIFEST}\n"
                f"android_custom_package={APP_PACKAGE}\n")


def main():
    libs = unpack_aars()
    mend_library_resources(libs)
    gen = os.path.join(T, "aapt-gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    run_aapt(libs, gen)
    write_library_r_classes(libs, gen)
    write_test_config()


if __name__ == "__main__":
    sys.exit(main())

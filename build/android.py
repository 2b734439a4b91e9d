#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for here (run by exec-maven-plugin in generate-sources).

1. Unzips the AARs that maven-dependency-plugin copied to target/aars: their classes go to target/classes.
2. Links the app's and the libraries' resources with Debian's aapt (v1) into target/resources.ap_.
   The committed R.java stays the app's R: res/values/public.xml is generated from it, so every
   resource it names keeps its number. Library packages get R classes that extend one full R.
3. Writes com/android/tools/test_config.properties, which Robolectric reads.
"""
import hashlib
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
APP_PACKAGE = "com.alrezo.sinoman"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
APP_R = os.path.join(ROOT, "src/main/java/com/alrezo/sinoman/R.java")
FULL_R_PACKAGE = "sinoman.allres"


def unpack_aars():
    """Returns (package, res dir or None) of each AAR."""
    libs = []
    classes = os.path.join(TARGET, "classes")
    os.makedirs(classes, exist_ok=True)
    aar_dir = os.path.join(TARGET, "aars")
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith(".aar"):
            continue
        out = os.path.join(TARGET, "aar", name[:-4])
        if not os.path.exists(os.path.join(out, ".done")):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(aar_dir, name)) as z:
                z.extractall(out)
            jars = [os.path.join(out, "classes.jar")]
            libs_dir = os.path.join(out, "libs")
            if os.path.isdir(libs_dir):
                jars += [os.path.join(libs_dir, j) for j in os.listdir(libs_dir) if j.endswith(".jar")]
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for entry in z.namelist():
                            # META-INF/*.kotlin_module stays: top-level Kotlin functions need it.
                            if entry.startswith("META-INF/") and not entry.endswith(".kotlin_module"):
                                continue
                            z.extract(entry, classes)
            open(os.path.join(out, ".done"), "w").close()
        with open(os.path.join(out, "AndroidManifest.xml")) as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        res = os.path.join(out, "res")
        libs.append((package, res if os.path.isdir(res) and os.listdir(res) else None))
    return libs


def rewrite_library_res(package, res):
    """aapt v1 can't read some aapt2-only syntax of library resources: three rewrites."""
    out = os.path.join(TARGET, "lib-res", package)
    if os.path.exists(out + ".done"):
        return out
    shutil.rmtree(out, ignore_errors=True)
    shutil.copytree(res, out)
    declared, used = set(), set()
    for dirpath, _, files in os.walk(out):
        for name in files:
            if not name.endswith(".xml"):
                continue
            path = os.path.join(dirpath, name)
            with open(path, encoding="utf-8") as f:
                text = f.read()
            if os.path.basename(dirpath).startswith("values"):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
                text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", text)
                declared.update(re.findall(r'<item type="id" name="([^"]+)"', text))
                with open(path, "w", encoding="utf-8") as f:
                    f.write(text)
            else:
                used.update(re.findall(r'"@\+?id/([A-Za-z0-9_.]+)"', text))
    missing = sorted(used - declared)
    if missing:
        os.makedirs(os.path.join(out, "values"), exist_ok=True)
        with open(os.path.join(out, "values", "aapt_forward_ids.xml"), "w") as f:
            f.write("<resources>\n")
            f.writelines(f'    <item type="id" name="{i}"/>\n' for i in missing)
            f.write("</resources>\n")
    open(out + ".done", "w").close()
    return out


def app_res_with_pins():
    """Copies res/ and pins every resource R.java names (and that exists) to its number."""
    out = os.path.join(TARGET, "app-res")
    shutil.rmtree(out, ignore_errors=True)
    shutil.copytree(os.path.join(ROOT, "src/main/res"), out)
    files, values = set(), set()
    for dirpath, _, names in os.walk(out):
        kind = os.path.basename(dirpath).split("-")[0]
        for name in names:
            if kind == "values":
                with open(os.path.join(dirpath, name), encoding="utf-8") as f:
                    for tag, res in re.findall(r'<(string-array|string|color|dimen|style|integer|bool|array)\s+name="([^"]+)"', f.read()):
                        values.add(("array" if tag.endswith("array") else tag, res))
            else:
                files.add((kind, name.split(".")[0]))
    pins, ids = [], []
    kind = None
    with open(APP_R) as f:
        for line in f:
            m = re.match(r"\s*public static final class (\w+)", line)
            if m:
                kind = m.group(1)
                continue
            m = re.match(r"\s*public static int (\w+) = (0x[0-9a-f]+);", line)
            if not m:
                continue
            name, number = m.groups()
            if kind == "style":
                name = name.replace("_", ".")
            if kind == "id":
                ids.append(name)
            elif (kind, name) not in files and (kind, name) not in values:
                continue
            pins.append(f'    <public type="{kind}" name="{name}" id="{number}"/>\n')
    with open(os.path.join(out, "values", "public.xml"), "w") as f:
        f.write("<resources>\n" + "".join(pins) + "</resources>\n")
    with open(os.path.join(out, "values", "ids_pinned.xml"), "w") as f:
        f.write("<resources>\n" + "".join(f'    <item type="id" name="{i}"/>\n' for i in ids) + "</resources>\n")
    return out


def link(libs):
    gen = os.path.join(TARGET, "r-gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "-M", MANIFEST, "-I", FRAMEWORK, "-S", app_res_with_pins()]
    for package, res in libs:
        if res:
            cmd += ["-S", rewrite_library_res(package, res)]
    cmd += ["-J", gen, "-F", os.path.join(TARGET, "resources.ap_")]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit("aapt failed")
    return os.path.join(gen, *APP_PACKAGE.split("."), "R.java")


def library_r_classes(full_r, libs):
    """aapt's full R once, under FULL_R_PACKAGE, and an R per library package extending it."""
    with open(full_r) as f:
        text = f.read()
    stamp = os.path.join(TARGET, "r-classes.sha1")
    digest = hashlib.sha1(text.encode()).hexdigest()
    if os.path.exists(stamp) and open(stamp).read() == digest:
        return
    src = os.path.join(TARGET, "r-src")
    shutil.rmtree(src, ignore_errors=True)
    text = text.replace(f"package {APP_PACKAGE};", f"package {FULL_R_PACKAGE};")
    text = text.replace("public static final class", "public static class")
    nested = re.findall(r"public static class (\w+)", text)
    sources = [os.path.join(src, *FULL_R_PACKAGE.split("."), "R.java")]
    os.makedirs(os.path.dirname(sources[0]))
    with open(sources[0], "w") as f:
        f.write(text)
    for package in sorted({p for p, _ in libs}):
        body = "".join(f"    public static final class {n} extends {FULL_R_PACKAGE}.R.{n} {{}}\n" for n in nested)
        path = os.path.join(src, *package.split("."), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w") as f:
            f.write(f"package {package};\n\npublic final class R {{\n{body}}}\n")
        sources.append(path)
    subprocess.run(["javac", "-nowarn", "-d", os.path.join(TARGET, "classes")] + sources, check=True)
    with open(stamp, "w") as f:
        f.write(digest)


def robolectric_config():
    out = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={MANIFEST}\n")
        f.write(f"android_resource_apk={os.path.join(TARGET, 'resources.ap_')}\n")
        f.write(f"android_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    libs = unpack_aars()
    library_r_classes(link(libs), libs)
    robolectric_config()

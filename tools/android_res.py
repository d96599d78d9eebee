#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (from the project's root).

Unpacks the AndroidX AARs that copy-dependencies put in target/aars, puts their classes in
target/classes, compiles the app's and the AARs' resources with aapt into target/resources.ap_
and R.java files, writes Robolectric's test_config.properties, and makes the stand-in gateway's
self-signed TLS certificate for the hosts that stubs/hosts points at 127.0.0.1.
"""
import os, re, shutil, subprocess, sys, zipfile

framework_res = sys.argv[1]
target = "target"
manifest = "src/main/AndroidManifest.xml"
app_packages = ["com.payu.otpassist", "com.payu.threedsui", "com.payu.ui"]


def package_of(manifest_text):
    return re.search(r'package="([^"]+)"', manifest_text).group(1)


def unpack_aars():
    res_dirs, packages = [], []
    aars = os.path.join(target, "aars")
    for name in sorted(os.listdir(aars)):
        if not name.endswith(".aar"):
            continue
        out = os.path.join(target, "aar", name[:-4])
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(aars, name)) as aar:
            aar.extractall(out)
        classes = os.path.join(out, "classes.jar")
        if os.path.exists(classes):
            with zipfile.ZipFile(classes) as jar:
                jar.extractall(os.path.join(target, "classes"))
        with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
            packages.append(package_of(f.read()))
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            fix_values(res)
            res_dirs.append(res)
    return res_dirs, packages


def fix_values(res):
    """Debian's aapt reads neither <id name="x"/> nor <macro>: rewrite the first, drop the second."""
    for folder in os.listdir(res):
        if not folder.startswith("values"):
            continue
        for xml in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, xml)
            with open(path, encoding="utf-8") as f:
                text = f.read()
            text = re.sub(r"<id name=", '<item type="id" name=', text)
            text = "\n".join(l for l in text.split("\n") if "<macro" not in l)
            with open(path, "w", encoding="utf-8") as f:
                f.write(text)


def run_aapt(res_dirs, packages):
    r_dir = os.path.join(target, "generated-sources", "r")
    os.makedirs(r_dir, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-S", "src/main/res"]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["-I", framework_res, "-J", r_dir, "-F", os.path.join(target, "resources.ap_"),
            "--extra-packages", ":".join(app_packages + sorted(set(packages)))]
    subprocess.run(cmd, check=True)


def write_test_config():
    folder = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(folder, exist_ok=True)
    with open(manifest, encoding="utf-8") as f:
        package = package_of(f.read())
    with open(os.path.join(folder, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.abspath(os.path.join(target, "resources.ap_")))
        f.write("android_merged_manifest=%s\n" % os.path.abspath(manifest))
        f.write("android_custom_package=%s\n" % package)


def make_gateway_certificate():
    keystore = os.path.join(target, "gateway.p12")
    truststore = os.path.join(target, "gateway-trust.p12")
    if os.path.exists(truststore):
        return
    with open("stubs/hosts") as f:
        hosts = sorted({h for line in f if not line.startswith("#") for h in line.split()[1:]})
    san = ",".join(["ip:127.0.0.1"] + ["dns:" + h for h in hosts])
    common = ["-storepass", "changeit", "-storetype", "PKCS12", "-noprompt"]
    subprocess.run(["keytool", "-genkeypair", "-alias", "gateway", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=stand-in gateway", "-validity", "3650", "-ext", "SAN=" + san,
                    "-keystore", keystore] + common, check=True)
    cert = os.path.join(target, "gateway.cer")
    subprocess.run(["keytool", "-exportcert", "-alias", "gateway", "-keystore", keystore, "-file", cert] + common,
                   check=True)
    subprocess.run(["keytool", "-importcert", "-alias", "gateway", "-file", cert, "-keystore", truststore] + common,
                   check=True)


res_dirs, packages = unpack_aars()
run_aapt(res_dirs, packages)
write_test_config()
make_gateway_certificate()

#!/bin/sh
# Builds the demo from target/launcher.jar and target/cleaner.jar: a content-server folder
# ($DEMO_DIR/server) and an install directory ($DEMO_DIR/install), as ../shared/PROJECT.md
# describes. A signing key is made here; its public key goes into the install's ims.rsa.
# Settings: DEMO_DIR (default target/demo), STUB_PORT (default 8765).
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
demo=${DEMO_DIR:-$root/target/demo}
port=${STUB_PORT:-8765}
url="http://127.0.0.1:$port"
server=$demo/server
install=$demo/install
# The launcher reads JRE versions of three parts, so a "17.0.21.1" is given as "17.0.21".
java_version=$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.version = //p' | cut -d. -f1-3)

[ -f "$root/target/launcher.jar" ] && [ -f "$root/target/cleaner.jar" ] || { echo "Build first: mvn -B package" >&2; exit 1; }
rm -rf "$demo"
mkdir -p "$server/mac" "$install" "$demo/work"

md5() { md5sum "$1" | cut -d' ' -f1 > "$1.md5"; }

# Signing key, and its public key (Base64, one a line) in ims.rsa.
keytool -genkeypair -alias bsi -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=BSI Demo" \
    -keystore "$demo/work/keys.p12" -storetype PKCS12 -storepass demodemo -keypass demodemo 2>/dev/null
keytool -exportcert -rfc -alias bsi -keystore "$demo/work/keys.p12" -storepass demodemo 2>/dev/null \
    | openssl x509 -pubkey -noout | grep -v -- '-----' | tr -d '\n' > "$install/ims.rsa"
echo >> "$install/ims.rsa"
sign() { jarsigner -keystore "$demo/work/keys.p12" -storepass demodemo -signedjar "$2" "$1" bsi >/dev/null; }

# The launcher and the cleaner: signed, the same bytes on the server and in the install.
for jar in launcher.jar cleaner.jar; do
    sign "$root/target/$jar" "$server/$jar"
    md5 "$server/$jar"
    cp "$server/$jar" "$install/$jar"
done

# The client application, signed.
mkdir -p "$demo/work/client"
javac -d "$demo/work/client" "$root/stubs/client/bsi/client/base/BsiClient.java"
jar cf "$demo/work/bsi-client.jar" -C "$demo/work/client" .
sign "$demo/work/bsi-client.jar" "$demo/work/bsi-client-signed.jar"

# A JRE folder: release, bin/java, conf/ and the JavaFX modules in lib/javafx.
make_jre() {
    mkdir -p "$1/bin" "$1/conf" "$1/lib/javafx"
    printf 'JAVA_VERSION="%s"\n' "$2" > "$1/release"
    cp "$root/stubs/jre/bin/java" "$1/bin/java"
    chmod +x "$1/bin/java"
    echo "Stand-in JRE configuration" > "$1/conf/README"
    cp "$root"/target/javafx/*-*.jar "$1/lib/javafx/"
}
make_jre "$install/jre" "$java_version"

# Platform folder: the client JRE (release and bin/ at its root), VM arguments and the launcher JRE.
make_jre "$demo/work/client-jre" "$java_version"
(cd "$demo/work/client-jre" && zip -qr "$server/mac/jre$java_version.zip" .)
echo "$java_version" > "$server/mac/CurrentBsiJreVersion.txt"
echo "-Xmx512m -Dbsi.demo=1" > "$server/mac/vmargs.properties"
make_jre "$demo/work/launcher/jre" "$java_version"
(cd "$demo/work/launcher" && zip -qr "$server/mac/launcher_jre.zip" jre)
md5 "$server/mac/launcher_jre.zip"
echo "$java_version" > "$server/mac/launcher_jre.version"
md5 "$server/mac/launcher_jre.version"

# Two islands, two instances each.
for island in alpha beta; do
    dir=$server/islands/$island
    mkdir -p "$dir/lib"
    cp "$demo/work/bsi-client-signed.jar" "$dir/lib/bsi-client.jar"
    md5 "$dir/lib/bsi-client.jar"
    n=1
    for instance in Training Production; do
        name="$instance $(echo $island | sed 's/./\U&/')"
        file=$(echo "$island-$instance" | tr 'A-Z' 'a-z').properties
        echo "instance.$n.properties_url=$url/islands/$island/$file" >> "$dir/instance.properties"
        cat > "$dir/$file" <<PROPS
name=$name
description=The $instance instance of the $island island
jarlist=bsi-client.jar
macjarlist=
winjarlist=
update_url=$url/islands/$island/lib/
bsi_cfg=$url/islands/$island/bsi.cfg
system_cfg=$url/islands/$island/system.cfg
jre_version=$java_version
PROPS
        n=$((n + 1))
    done
done

cat > "$server/sources.yaml" <<YAML
tooltip: Single sign-on logs you in with your organisation account.
fallBackOnFailure: Alpha
islands:
  Alpha: $url/islands/alpha/
  Beta: $url/islands/beta/
databases:
  DEMO_A: Alpha
  DEMO_B: Beta
  ALLOW_ALL_DATABASES: Alpha
YAML

cat > "$install/system.properties" <<PROPS
base_url=$url/
squish_url=$url/squish/
relax_obfuscation=1
sso_enabled=0
PROPS
# The desktop's mail and web handler: JavaFX's host services reach it through GIO, which this
# desktop entry and mimeapps.list point at the xdg-open recorder (start.sh sets the XDG folders).
mkdir -p "$demo/desktop/applications"
cat > "$demo/desktop/applications/bsi-recorder.desktop" <<ENTRY
[Desktop Entry]
Type=Application
Name=Address recorder
Exec=$root/stubs/bin/xdg-open %u
MimeType=x-scheme-handler/mailto;x-scheme-handler/http;x-scheme-handler/https;
NoDisplay=true
ENTRY
printf '[Default Applications]\n' > "$demo/desktop/mimeapps.list"
for scheme in mailto http https; do
    echo "x-scheme-handler/$scheme=bsi-recorder.desktop" >> "$demo/desktop/mimeapps.list"
done
echo "Demo ready: server folder $server, install directory $install"

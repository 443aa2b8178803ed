#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar-files, puts their classes where both compilers and
# surefire see them, and makes R and the resources .ap_ with Debian's aapt for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/assets" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES=(-S src/main/res)
PACKAGES=cu.chuoi.huhusdk
for scope in main test; do
    out=$T/classes
    [ $scope = test ] && out=$T/test-classes
    for aar in "$T"/aar-files/$scope/*.aar; do
        dir=$T/aar/$(basename "$aar" .aar)
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        (cd "$out" && jar xf "$dir/classes.jar")
        rm -rf "$out/META-INF"
        [ -d "$dir/res" ] && RES+=(-S "$dir/res")
        [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$T/assets/"
        PACKAGES=$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    done
done
cp -r src/main/assets/. "$T/assets/"
aapt package -f -m --auto-add-overlay --extra-packages "$PACKAGES" \
    -M src/main/AndroidManifest.xml "${RES[@]}" -A "$T/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The stand-in cross-apps server's TLS key, for cross-apps.example alone; the tests' JVM trusts it.
[ -f "$T/cross-apps.p12" ] || keytool -genkeypair -alias cross-apps -keyalg EC -groupname secp256r1 -validity 3650 \
    -dname CN=cross-apps.example -ext SAN=dns:cross-apps.example -storetype PKCS12 \
    -keystore "$T/cross-apps.p12" -storepass changeit
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.bridarex.on.display.amoled.free
PROPS

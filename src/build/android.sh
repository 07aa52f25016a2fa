#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes onto the class path, res for aapt),
# makes R and the resource apk with Debian's aapt, tells Robolectric where they are, and makes the
# stand-in server's self-signed certificate.
set -euo pipefail
t=target
rm -rf $t/aar-x
mkdir -p $t/classes $t/aar-x $t/generated-sources/r $t/test-classes/com/android/tools
res=() pkgs=()
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=mx.com.alrevan.appservices
END
if [ ! -f $t/stub-trust.p12 ]; then
    keytool -genkeypair -alias stub -keyalg RSA -validity 3650 -dname CN=services.example \
        -ext SAN=dns:services.example,dns:tracker.example -keystore $t/stub.p12 -storepass appservices
    keytool -exportcert -alias stub -keystore $t/stub.p12 -storepass appservices -file $t/stub.cer
    keytool -importcert -noprompt -alias stub -file $t/stub.cer -keystore $t/stub-trust.p12 -storepass appservices
fi

#!/usr/bin/env bash
# Unpacks every AAR the build depends on, puts their classes beside the app's classes,
# and links the app's and the AARs' resources with Debian's aapt into R sources and a
# resource apk that Robolectric reads (com/android/tools/test_config.properties).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
aars="$target/aar"
unpacked="$target/aar-unpacked"
gen="$target/generated-sources/r"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$target/classes" || [ $? -eq 11 ]; fi
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # androidx resources redefine the support library's attributes in other formats:
  # their R classes are made from the support library's resources instead.
  if [ -d "$dir/res" ] && [[ "$pkg" != androidx.* ]]; then
    res_args+=(-S "$dir/res")
  fi
  [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" \
  -F "$target/resources.ap_"

# the web-service stand-in's key and certificate for its https hosts; the tests trust it (javax.net.ssl.trustStore)
if [ ! -f "$target/stubserver.p12" ]; then
  keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubserver \
    -ext san=ip:203.0.113.10,dns:uploads.example,dns:www.photo-registry.example \
    -storetype PKCS12 -keystore "$target/stubserver.p12" -storepass stubserver -keypass stubserver
fi

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
PROPS

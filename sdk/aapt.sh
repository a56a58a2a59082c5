#!/bin/bash
# Compiles src/main/res with the AARs' res into a resource table for Robolectric, and R classes for the AAR packages.
# The ids of the committed R.java files are pinned through a public.xml written by public_ids.py.
set -e
root=$1; libs=$2; out=$3
rm -rf "$out/r" "$out/res" && mkdir -p "$out/r" "$out/test-classes/com/android/tools"
cp -r "$root/src/main/res" "$out/res"
python3 "$(dirname "$0")/public_ids.py" "$root/src/main/java" "$out/res"
args=(); pkgs=()
for d in "$libs"/aar/*/; do
  # aapt v1 reads ids declared as items only, and no format given again to a framework attr
  [ -d "$d/res" ] && find "$d/res" -path "*values*" -name "*.xml" -exec sed -i -e 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' -e 's#<attr format="[^"]*" name="android:#<attr name="android:#' {} +
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$root/src/main/AndroidManifest.xml" -S "$out/res" "${args[@]}" \
  $([ -d "$root/src/main/assets" ] && echo -A "$root/src/main/assets") \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/r" -F "$out/resources.ap_" --extra-packages "$extra"
main=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$root/src/main/AndroidManifest.xml" | head -1)
rm -f "$out/r/${main//.//}/R.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=$main
P

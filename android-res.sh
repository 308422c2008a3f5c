#!/usr/bin/env bash
# Called by the root pom (initialize): unpacks the AARs that maven-dependency-plugin copied to
# target/libs, makes R for the app and every library with Debian's aapt, joins the libraries'
# classes into one jar for the app module, and writes Robolectric's test_config.properties.
set -euo pipefail
T=$PWD/target
if [ ! -f "$T/android-libs.jar" ]; then
  rm -rf "$T/aars" "$T/merged"; mkdir -p "$T/aars" "$T/merged"
  for f in "$T"/libs/*.aar; do
    d="$T/aars/$(basename "$f" .aar)"; mkdir -p "$d"
    unzip -qo "$f" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  done
  # Debian's aapt refuses three forms that these AARs use; their unpacked copies are rewritten.
  find "$T/aars" -path '*/res/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
  find "$T/aars" -path '*exomedia*/res/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  # androidx.test monitor is for the tests alone: the app module adds its classes.jar to surefire.
  for j in "$T"/aars/*/classes.jar "$T"/libs/*.jar; do
    case "$j" in *androidx.test*) continue;; esac
    (cd "$T/merged" && unzip -qo "$j" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/*.kotlin_module' '*module-info.class' >/dev/null)
    # Kotlin finds top-level functions through META-INF/*.kotlin_module; names clash (core), so each is kept apart.
    n=$((${n:-0} + 1)); mkdir -p "$T/merged/META-INF"
    for m in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null); do unzip -p "$j" "$m" > "$T/merged/META-INF/$n-${m#META-INF/}"; done
  done
  (cd "$T/merged" && jar cf "$T/android-libs.jar" .)
fi
pkgs=$(for m in "$T"/aars/*/AndroidManifest.xml; do sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1; done | sort -u | paste -sd:)
res=()
for r in "$T"/aars/*/res; do res+=(-S "$r"); done
rm -rf "$T/gen"; mkdir -p "$T/gen" "$T/test-config/com/android/tools"
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J "$T/gen" -F "$T/resources.ap_"
cat > "$T/test-config/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=net.eltator.forum
P

#!/usr/bin/env bash
# Compile app + AAR resources with Debian's aapt (aapt1), no Android SDK.
#  - R.java for the app package, for every AAR package and for $EXTRA_PACKAGES (same IDs everywhere)
#  - a resources APK (resources.arsc + binary XML + assets) for Robolectric
#  - com/android/tools/test_config.properties, which Robolectric 4.18.1 reads from the test class path
#    (keys: android_merged_manifest, android_resource_apk, android_custom_package)
# usage: aapt-resources.sh MANIFEST APP_RES_DIR AAR_ROOT FRAMEWORK(jar|apk) OUT_DIR APP_PACKAGE [EXTRA_PACKAGES a:b:c] [ASSETS_DIR] [OWN_R_PACKAGES a:b]
#  OWN_R_PACKAGES: packages whose R class the project's sources hold (no R is generated for them)
set -euo pipefail
MANIFEST=$(realpath "$1"); APPRES=$(realpath "$2"); AARS=$(realpath "$3"); FW=$(realpath "$4")
OUT=$5; APP_PKG=$6; EXTRA=${7:-}; ASSETS=${8:-}; OWN_R=${9:-}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt" >&2; exit 1; }
mkdir -p "$OUT"; OUT=$(realpath "$OUT")
rm -rf "$OUT/r" "$OUT/assets" "$OUT/robolectric" "$OUT/lib-res"
mkdir -p "$OUT/r" "$OUT/assets" "$OUT/robolectric/com/android/tools" "$OUT/lib-res"

# AARs are built for aapt2; two things in their values XML stop aapt1, so fix a copy:
#  <id name="x"/>  ->  <item type="id" name="x"/>
#  <attr format="dimension" name="android:translationX"/> in a declare-styleable -> drop format= (already defined by the framework)
fix_res() {  # src-res-dir dst-res-dir
  cp -r "$1" "$2"
  find "$2" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr [^>]*name="android:/ s# format="[^"]*"##'
}

res_args=(-S "$APPRES")                 # first -S wins on duplicates: app before libraries
pkgs=()
if [ -n "$EXTRA" ]; then IFS=: read -r -a pkgs <<< "$EXTRA"; fi
for d in "$AARS"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    fixed="$OUT/lib-res/$(basename "$d")"; fix_res "$d/res" "$fixed"
    res_args+=(-S "$fixed")
    # an R class only for AARs whose code uses it (aapt writes every R with all ~5000 ids: slow to write and to javac);
    # no grep -q: under pipefail, unzip killed by SIGPIPE would turn a match into a miss
    if [ "${ALL_R:-0}" = 1 ] || unzip -p "$d/classes.jar" 2>/dev/null | grep -aF "${p//.//}/R\$" >/dev/null; then pkgs+=("$p"); fi
  fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$OUT/assets/"; fi
done
if [ -n "$ASSETS" ] && [ -d "$ASSETS" ]; then cp -r "$ASSETS/." "$OUT/assets/"; fi

# android: attributes the -I framework lacks (Debian's framework-res.apk is API 29; androidx.core >= 1.7 declares
# android:lStar, API 31, in <declare-styleable name="ColorStateListItem">). aapt1 can't link them, so in the AAR copies:
#  <attr name="android:X"/> -> <attr name="android_X" format="(any)"/> : a local attr whose R field (<Styleable>_android_X) has the
#     name the library's classes.jar reads, so no NoSuchFieldError; it just never matches a framework attribute
#  <item name="android:X">..</item> in styles and android:X="..." in XML files are dropped
# Set AAPT_FIX_ATTRS=0 to see aapt's own error instead.
if [ "${AAPT_FIX_ATTRS:-1}" = 1 ] && [ -n "$(ls "$OUT/lib-res")" ]; then
  aapt dump resources "$FW" | sed -n 's/^ *spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$OUT/framework-attrs.txt"
  unknown=$(find "$OUT/lib-res" -name '*.xml' -print0 | xargs -0 -r grep -ohE '(name="android:[A-Za-z0-9_]+"|[[:space:]]android:[A-Za-z0-9_]+=)' \
            | sed -E 's/.*android:([A-Za-z0-9_]+).*/\1/' | sort -u | comm -23 - "$OUT/framework-attrs.txt")
  for a in $unknown; do
    files=$(grep -rlE "android:$a\\b" "$OUT/lib-res" --include='*.xml' || true)
    [ -z "$files" ] && continue
    printf '%s\n' $files | xargs -r sed -i -E \
      -e "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>#g" \
      -e "/<item name=\"android:$a\">.*<\\/item>/d" \
      -e "s#[[:space:]]android:$a=\"[^\"]*\"##g"
    echo "aapt-fix: android:$a is not in $(basename "$FW") -> local attr android_$a in $(printf '%s\n' $files | sed "s#$OUT/lib-res/##; s#/.*##" | sort -u | paste -sd' ' -)"
  done
fi
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vxF -e "$APP_PKG" $(printf -- '-e %s ' ${OWN_R//:/ }) | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors --no-crunch \
  -M "$MANIFEST" "${res_args[@]}" -A "$OUT/assets" -I "$FW" \
  --custom-package "$APP_PKG" --extra-packages "$extra" \
  -J "$OUT/r" --output-text-symbols "$OUT" -F "$OUT/resources.ap_"

cat > "$OUT/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "aapt -I $FW: $(( ${#res_args[@]} / 2 )) res dirs, R classes for $APP_PKG + $(echo "$extra" | tr ':' '\n' | wc -l) packages -> $OUT"

#!/bin/sh
# Unpacks the AndroidX AARs (classes into target/classes, res into target/aar/NAME) and runs
# Debian's aapt to make the resource package target/resources.ap_ and the libraries' R classes.
# Usage: android-resources.sh TARGET_DIR (called by the pom at generate-sources).
set -e
target="$1"
base=$(cd "$(dirname "$0")/.." && pwd)
classes="$target/classes"
mkdir -p "$classes" "$target/aar" "$target/assets"

for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  [ -d "$dir" ] && continue
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x META-INF/MANIFEST.MF
  # framework-res.apk is API 29: rewrite what its aapt can't read.
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>##g' {} +
  fi
done

res_args=""
packages=""
for dir in "$target"/aar/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args="$res_args -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="${packages:+$packages:}$pkg"
  fi
done

# Assets: the app's own, plus the pinyin engine's system dictionary from Debian's package.
cp -r "$base/src/main/assets/." "$target/assets/" 2>/dev/null || true
mkdir -p "$target/assets/pinyin"
cp "/usr/lib/$(g++ -print-multiarch)/googlepinyin/data/dict_pinyin.dat" "$target/assets/pinyin/"

# API 29's framework-res doesn't know android:dataExtractionRules (API 31): aapt gets a copy without it;
# Robolectric reads the full manifest.
mkdir -p "$target/aapt"
manifest="$target/aapt/AndroidManifest.xml"
grep -v 'android:dataExtractionRules' "$base/src/main/AndroidManifest.xml" > "$manifest"

gen="$target/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen"
# shellcheck disable=SC2086
aapt package -f -m -J "$gen" -M "$manifest" -S "$base/src/main/res" $res_args \
  -A "$target/assets" -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --non-constant-id --extra-packages "$packages" -F "$target/resources.ap_"
# R.java of the app is the first commit's own.
rm -rf "$gen/com/brarevan/swords"

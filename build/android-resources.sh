#!/usr/bin/env bash
# Maven leaves AAR classes off the class path and has no Android resource step. This unpacks each
# AAR ($1: runtime ones, $2: test-only ones, both ':'-separated) into target/aar, its classes into
# target/classes or target/test-classes, and compiles the app's resources with the libraries' ones
# by Debian's aapt into target/resources.ap_ (read by Robolectric) and R classes for each library.
set -euo pipefail
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=()
packages=()

unpack() {
  local dir="$t/aar/$(basename "$1" .aar)"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -x META-INF/MANIFEST.MF -d "$2" 2>/dev/null || [ $? -eq 11 ]; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}

IFS=: read -r -a main_aars <<< "${1:-}"
IFS=: read -r -a test_aars <<< "${2:-}"
for aar in "${main_aars[@]}"; do unpack "$aar" "$t/classes"; done
for aar in "${test_aars[@]}"; do unpack "$aar" "$t/test-classes"; done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The hand-written src/main/java/com/valnelix/app/R.java stays the app's R.
rm -f "$t/generated-sources/r/com/valnelix/app/R.java"

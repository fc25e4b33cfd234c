#!/usr/bin/env bash
# Build step (called by Maven in generate-sources): puts the AARs' classes on the class path and has aapt write R
# for the app and for every library, with the compiled resources in target/mshr.ap_ for Robolectric.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
ex=$target/aar/unpacked
mkdir -p "$ex" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
unpack() { # aar, class dir
  local aar=$1 out=$ex/$(basename "$1" .aar)
  if [ ! -e "$out/.done" ]; then
    rm -rf "$out"; mkdir -p "$out"; unzip -qo "$aar" -d "$out"
    if [ -d "$out/res" ]; then # what aapt v1 can't read in newer AARs
      find "$out/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
    fi
    touch "$out/.done"
  fi
  for j in "$out/classes.jar" "$out"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$2" -x 'META-INF/*' >/dev/null 2>&1; done
  return 0
}
res=() pkgs=()
for aar in "$target"/aar/main/*.aar; do
  unpack "$aar" "$target/classes"
  out=$ex/$(basename "$aar" .aar)
  if [ -d "$out/res" ]; then
    res+=(-S "$out/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$target"/aar/test/*.aar; do [ -e "$aar" ] && unpack "$aar" "$target/test-classes"; done
# every @+id name, declared once, so that forward @id references link
ids=$target/aar/ids/res/values; mkdir -p "$ids"
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$root/src/main/res" "$ex"/*/res 2>/dev/null | sed 's#@+id/##' | sort -u \
    | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$ids/ids.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'hk.org.ha.mshr' | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$root/src/main/res" "${res[@]}" -S "$target/aar/ids/res" \
  -A "$root/src/main/assets" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/mshr.ap_"

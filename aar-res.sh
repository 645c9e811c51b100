#!/usr/bin/env bash
# Build step (called by pom.xml with the AAR files): unpacks each AndroidX AAR, puts its classes in
# target/classes, and makes R with Debian's aapt from src/main/res and the AARs' resources.
set -e
rm -rf target/aar target/r
mkdir -p target/aar target/classes target/r target/assets
pkgs=; res=
for a in "$@"; do
  d=target/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d target/classes; done
  [ ! -d "$d/res" ] || res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/resources.ap_ \
  --extra-packages "${pkgs#:}" -S src/main/res $res
javac -nowarn -d target/classes $(find target/r -name '*.java')

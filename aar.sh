#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs fetched into target/aar/main and target/aar/test
# onto the main and test class paths, compiles the app's resources with those of the AARs into
# target/resources.ap_ (read by Robolectric), and compiles every library's R class.
set -euo pipefail
cd "$(dirname "$0")/target"
res=() pkgs=()
for kind in main test; do
  out=classes; [ $kind = test ] && out=test-classes
  mkdir -p $out
  for aar in aar/$kind/*.aar; do
    d=aar/x/$kind/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
    [ $kind = main ] && [ -d "$d/res" ] || continue
    # aapt1 knows neither <id name="x"/> in values nor android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
    res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  done
done
rm -rf r && mkdir r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F resources.ap_ -J r
# The app's own R is the hand-written one in src/main/java.
rm -rf r/com/jalrano
javac -nowarn -d classes $(find r -name R.java)

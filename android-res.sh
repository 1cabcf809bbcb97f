#!/usr/bin/env bash
# Build step that Maven runs in generate-sources: unpacks the AARs that maven-dependency-plugin
# copied to target/aar (their classes go to target/classes), stages their res with the rewrites
# Debian's aapt v1 needs, makes R and the resources apk with aapt, compiles R into target/classes
# and writes the test_config.properties through which Robolectric finds the resources.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x $T/gen $T/res-ids
mkdir -p $T/aar-x $T/classes $T/gen $T/res-ids/values $T/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then
    # <id/> as <item type="id"/>; no format on android: attrs; core's android:lStar as a local attr
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]+") +format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' \
      -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# Every @+id name is declared up front, so an @id used before its @+id resolves.
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res $T/aar-x/*/res | sort -u | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
  echo '</resources>'; } > $T/res-ids/values/ids.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/resources.ap_ \
  "${res[@]}" -S $T/res-ids --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.torvodor.app
PROPS

#!/bin/bash
# Build step run by Maven (generate-sources). Unpacks each AAR's classes into target/classes and its resources for aapt, then builds R.java and the resource table.
set -e
cd target
mkdir -p classes generated-sources/r aar-res
S=() ; P=()
for a in aar/*.aar; do
  n=$(basename "$a" .aar)
  rm -rf "aar-res/$n"; mkdir -p "aar-res/$n"
  unzip -o -q "$a" -d "aar-res/$n" >/dev/null
  [ -f "aar-res/$n/classes.jar" ] && { unzip -o -q "aar-res/$n/classes.jar" -d classes -x 'META-INF/*' || [ $? = 11 ]; }
  if [ -d "aar-res/$n/res" ]; then S+=(-S "aar-res/$n/res"); P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar-res/$n/AndroidManifest.xml" | head -1)"); fi
done
extra=$(IFS=:; echo "${P[*]}")
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml -S ../src/main/res "${S[@]}" ${extra:+--extra-packages $extra} -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_

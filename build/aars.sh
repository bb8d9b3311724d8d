#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/aar-classes, their
# resources are linked with the app's by aapt into target/iparked.apk, and R of every package is
# compiled there too.
set -euo pipefail
t=target; rm -rf $t/aar $t/aar-classes $t/r; mkdir -p $t/aar $t/aar-classes $t/r
res=(-S src/main/res); pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/aar-classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# kotlinc 1.7 can't read Kotlin 2 metadata (androidx.test:monitor).
rm -f $t/aar-classes/META-INF/*.kotlin_module
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/iparked.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d $t/aar-classes $(find $t/r -name R.java)

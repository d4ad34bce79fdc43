#!/bin/sh
# Run by Maven: installs Capacitor, unpacks the AARs, links the resources.
set -e
npm ci -s
cd target
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] && S="$S -S $d/res" && P="$P:$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -c10-)"
done
sed -i 's/<id name=/<item type="id" name=/' aar/*/res/values/values.xml
mkdir -p gen
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I aar/android-all-*.jar -S ../src/main/res \
  -S ../node_modules/@capacitor/android/capacitor/src/main/res $S -J gen --custom-package com.getcapacitor.android --extra-packages ${P#:} -F app.ap_

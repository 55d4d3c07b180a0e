#!/bin/sh
# Build steps Maven has no plugin for: unpack the support library AARs onto the class paths,
# compile res/ and assets with aapt into target/resources.ap_ (R classes into
# target/generated-sources/r) and build the native library for this machine.
set -e
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/native
extra=""
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  case "$aar" in $T/aar/test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $out
  done
  case "$aar" in $T/aar/main/*)
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    extra="$extra${extra:+:}$pkg"
    [ -d "$dir/res" ] && res="$res -S $dir/res" ;;
  esac
done
# the initial release: the plain files of src/main/release zipped into assets/version/<package>.zip
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n 1)
rm -rf $T/assets && mkdir -p $T/assets/version
jar cfM $T/assets/version/$app.zip -C src/main/release .
aapt package -f -m --auto-add-overlay -0 tflite -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res $res \
  -A src/main/assets -A $T/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/resources.ap_ -J $T/generated-sources/r \
  --custom-package com.meldenix.ailab.docscanner --extra-packages "$extra:com.leon.lfilepickerlibrary:fox.core.ext.image:fox.core.ext.cmbocr"
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
gcc -shared -fPIC -I"$JH/include" -I"$JH/include/linux" \
  -o $T/native/libnative-security-lib.so src/main/cpp/native-security-lib.c
gcc -shared -fPIC -I"$JH/include" -I"$JH/include/linux" \
  -o $T/native/libnative-lib.so src/main/cpp/native-lib.c -lm

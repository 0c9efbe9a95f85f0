#!/usr/bin/env bash
# Run by Maven (generate-sources) after maven-dependency-plugin has copied the AARs into
# target/aar/main (compile/runtime scope) and target/aar/test (test scope only).
#  1. unpacks each AAR next to itself (x.aar -> x/) and puts its classes.jar (and libs/*.jar)
#     on the class path by unzipping it into target/classes (main AARs) or
#     target/test-classes (test-only AARs, e.g. androidx.test:monitor);
#  2. runs aapt over src/main/res plus every AAR's res/, writing
#       target/generated-sources/r/**/R.java   (app R + the library R classes the AAR classes use)
#       target/resources.ap_                    (binary resources.arsc + compiled XML for Robolectric)
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] ||
  { echo "aapt.sh: needs 'apt-get install -y aapt android-framework-res'" >&2; exit 1; }

unjar() { # <unpacked aar dir> <dest>
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2"
  done
  return 0
}

mkdir -p $T/classes $T/test-classes
for a in $(find $T/aar -name '*.aar'); do rm -rf "${a%.aar}"; unzip -q -o "$a" -d "${a%.aar}"; done
res=(-S src/main/res)
: > $T/aar-packages.txt
for m in $(find $T/aar/main -name AndroidManifest.xml | sort); do
  d=${m%/AndroidManifest.xml}
  unjar "$d" $T/classes
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1 >> $T/aar-packages.txt
done
if [ -d $T/aar/test ]; then
  for m in $(find $T/aar/test -name AndroidManifest.xml); do unjar "${m%/AndroidManifest.xml}" $T/test-classes; done
fi

# Library R classes are not shipped in classes.jar: generate R for every AAR package whose
# R class the library byte code refers to (for support 28.0.0: appcompat, compat,
# recyclerview, coordinatorlayout).
extra=$(for m in $(find $T/aar/main -name classes.jar); do unzip -p "$m"; done |
  grep -aoE '[A-Za-z0-9_/]+/R\$[a-z]+' | sed 's#/R\$.*##; s#/#.#g' | sort -u |
  grep -Fx -f $T/aar-packages.txt | paste -sd: - || true)
echo "aapt.sh: res dirs: $(( ${#res[@]} / 2 )), extra R packages: $extra"

rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -I "$FRAMEWORK" \
  -J $T/generated-sources/r ${extra:+--extra-packages "$extra"} \
  -F $T/resources.ap_

#!/usr/bin/env bash
# Prepares the Android side of the Maven build (run by exec-maven-plugin at generate-sources):
#  1. explodes every AAR Maven resolved and copies its classes.jar + libs/*.jar into target/classes
#     (AARs only on the test path go to target/test-classes);
#  2. runs Debian's aapt once over the app's res/assets, the AARs' res and the stand-in libraries
#     under stubs/ (each a folder with AndroidManifest.xml, res/ and R.txt), making R.java, the
#     merged R.txt and the resource apk Robolectric reads;
#  3. writes each library's own R class from its R.txt with the merged ids;
#  4. writes the Robolectric test config (com/android/tools/test_config.properties).
set -euo pipefail

BASEDIR=${BASEDIR:-$(pwd)}
TARGET=${TARGET:-$BASEDIR/target}
R_PACKAGE=${R_PACKAGE:-com.lanmetra.thechurchapp.ecclesiahollywood}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

AND=$TARGET/android
AAR=$AND/aar
GEN=$TARGET/generated-sources/r
mkdir -p "$AAR" "$GEN" "$TARGET/classes" "$TARGET/test-classes"

IFS=':' read -r -a compile_aars <<< "$(cat "$AND/aar-compile.txt" 2>/dev/null || true)"
IFS=':' read -r -a test_aars <<< "$(cat "$AND/aar-test.txt" 2>/dev/null || true)"

# <groupId>-<artifactId>-<version> from the local-repository path of an AAR
aar_name() {
  local p=$1 v a g
  v=$(basename "$(dirname "$p")")
  a=$(basename "$(dirname "$(dirname "$p")")")
  g=$(dirname "$(dirname "$(dirname "$p")")")
  g=${g#*/repository/}
  echo "${g//\//.}-$a-$v"
}

explode() { # aar, classes destination
  local aar=$1 dest=$2 dir
  dir=$AAR/$(aar_name "$aar")
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    touch "$dir/.done"
  fi
  if [ ! -f "$dir/.copied-$(basename "$dest")" ]; then
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -q -o "$jar" -d "$dest"
    done
    rm -f "$dest/META-INF/MANIFEST.MF"
    touch "$dir/.copied-$(basename "$dest")"
  fi
}

res_dirs=()
lib_dirs=()
declare -A seen=()
for aar in "${compile_aars[@]}"; do
  [ -n "$aar" ] || continue
  seen[$aar]=1
  explode "$aar" "$TARGET/classes"
  lib_dirs+=("$AAR/$(aar_name "$aar")")
done
for aar in "${test_aars[@]}"; do
  [ -n "$aar" ] || continue
  [ -z "${seen[$aar]:-}" ] || continue
  explode "$aar" "$TARGET/test-classes"
done
for d in "$BASEDIR"/stubs/libraries/*/; do
  [ -d "$d" ] && lib_dirs+=("${d%/}")
done
for d in "${lib_dirs[@]}"; do
  [ -d "$d/res" ] && res_dirs+=(-S "$d/res")
done

asset_args=()
[ -d "$BASEDIR/src/main/assets" ] && asset_args=(-A "$BASEDIR/src/main/assets")

rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" "${res_dirs[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" --custom-package "$R_PACKAGE" \
  --output-text-symbols "$AND" \
  -F "$AND/resources.ap_" 2>&1 | grep -v "nothing matches overlay file" || true
[ -f "$GEN/${R_PACKAGE//.//}/R.java" ] || { echo "aapt failed" >&2; exit 1; }

# Library R classes: each library's symbols with the merged values.
for d in "${lib_dirs[@]}"; do
  [ -f "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != "$R_PACKAGE" ] || continue
  out=$GEN/${pkg//.//}/R.java
  [ -f "$out" ] && continue
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" -v lib="$(basename "$d")" '
    FNR == NR { t = $2; n = $3; $1 = $2 = $3 = ""; sub(/^ +/, ""); val[t SUBSEP n] = $0; next }
    {
      t = $2; n = $3
      if (!((t SUBSEP n) in val)) { missing++; next }
      if (!(t in types)) { types[t] = 1; order[++nt] = t }
      body[t] = body[t] "    public static final " $1 " " n " = " val[t SUBSEP n] ";\n"
    }
    END {
      printf "package %s;\n\npublic final class R {\n", pkg
      for (i = 1; i <= nt; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
      printf "}\n"
      if (missing) printf "note: %s: %d symbols not in the merged set, left out\n", lib, missing > "/dev/stderr"
    }' "$AND/R.txt" "$d/R.txt" > "$out"
done

mkdir -p "$TARGET/generated-test-resources/android/com/android/tools"
cat > "$TARGET/generated-test-resources/android/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$AND/resources.ap_
android_custom_package=$R_PACKAGE
EOF

#!/bin/bash
# Unpacks AAR classes onto the class paths, compiles app + library resources with aapt (aapt1),
# writes R.java for the app and every library package, a resources apk, and Robolectric's test_config.properties.
# Input: target/aars/main/*.aar (compile scope) and target/aars/all/*.aar (test scope), copied by maven-dependency-plugin.
set -euo pipefail
B=$(cd "${1:-.}" && pwd)
T=$B/target
MAIN=$T/aars/main
ALL=$T/aars/all
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/aapt
RESWORK=$T/aar-res          # patched copies of library res dirs
mkdir -p "$T/classes" "$T/test-classes" "$GEN" "$RESWORK"

# 0) unzip the AARs copied by maven-dependency-plugin (plexus-archiver has no 'aar' unarchiver)
for scope in main all; do
  for a in "$T/aars/$scope"/*.aar; do
    n=$(basename "$a" .aar); d="$T/aars/$scope/$n"
    if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"; fi
  done
done

# 1) AAR classes.jar -> target/classes (compile scope) or target/test-classes (test-only AARs)
for d in "$ALL"/*/; do
  n=$(basename "$d")
  if [ -f "$d/classes.jar" ]; then
    if [ -d "$MAIN/$n" ]; then dest=$T/classes; else dest=$T/test-classes; fi
    unzip -qo "$d/classes.jar" -d "$dest"
  fi
  # some AARs keep extra jars in libs/
  if [ -d "$d/libs" ]; then for j in "$d"/libs/*.jar; do unzip -qo "$j" -d "$dest"; done; fi
done

# merged class dirs: two AARs shipping the same Kotlin module file or service file would silently clobber each other
dups=$(for d in "$ALL"/*/; do [ -f "$d/classes.jar" ] && unzip -Z1 "$d/classes.jar"; done | grep -E '\.kotlin_module$|^META-INF/services/.' | sort | uniq -d)
[ -z "$dups" ] || echo "WARNING: duplicate entries across AAR classes.jar files: $dups" >&2

# 2) library res: copy, strip attributes aapt1 (Android 10) does not know
RES_ARGS=()
PKGS=()
for d in "$ALL"/*/; do
  n=$(basename "$d")
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -s "$d/R.txt" ]; then PKGS+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    rm -rf "$RESWORK/$n"; cp -r "$d/res" "$RESWORK/$n"
    RES_ARGS+=(-S "$RESWORK/$n")
  fi
done
# android:lStar (API 31) is unknown to aapt1 from Android 10
grep -rl 'android:lStar' "$RESWORK" 2>/dev/null | while read -r f; do
  echo "patch: removing android:lStar from ${f#$RESWORK/}"
  sed -i -e 's/android:lStar="[^"]*"//g' -e 's#<attr name="android:lStar"/>##g' "$f"
done

# <id name="x"/> shorthand (aapt2) -> <item type="id" name="x"/> (aapt1)
grep -rlE '<id name=' "$RESWORK" 2>/dev/null | while read -r f; do
  echo "patch: rewriting <id> tags in ${f#$RESWORK/}"
  sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' "$f"
done

EXTRA=$(IFS=:; echo "${PKGS[*]}")
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${RES_ARGS[@]}" \
  -I "$FW" -J "$GEN" --extra-packages "$EXTRA" -F "$T/resources.ap_"
# the app's own R is src/main/java/com/aldefen/app/R.java; res/values/public.xml pins the same ids
rm -f "$GEN/com/aldefen/app/R.java"

# 3) Robolectric binary-resources config
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.aldefen.app
PROPS
echo "android-prep: ${#PKGS[@]} library R packages, $(find "$GEN" -name R.java | wc -l) R.java files"

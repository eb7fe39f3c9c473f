#!/usr/bin/env bash
# Android build steps for a Maven-built app. Maven puts no AAR on a class path and cannot unpack one,
# and there is no Android SDK here, so this script (run by maven-antrun-plugin, see pom.xml):
#   1. unpacks each AAR that maven-dependency-plugin copied to $AAR_DIR/{main,test}/*.aar and
#      unzips its classes.jar (and libs/*.jar) into the main classes directory (test-only AARs:
#      into the test classes directory), so that kotlinc and surefire see them;
#   2. merges the AARs' manifests into the app's (tools/ManifestMerge.java): providers such as
#      compose resources' AndroidContextProvider or androidx.startup's InitializationProvider;
#      manifest/main/AndroidManifest.xml (app + main AARs) and manifest/test/AndroidManifest.xml (+ test-only AARs, e.g.
#      ui-test-manifest's ComponentActivity); Robolectric takes components from the APK's binary
#      manifest, so the resource APK is linked with the test one;
#   3. with Debian's aapt (v1, Android 10) links src/main/res + every AAR's res/ into one resource
#      APK (resources.ap_) and writes R.java for the app and, through --extra-packages, for every
#      AAR package (their classes need e.g. androidx.core.R, androidx.lifecycle.runtime.R,
#      androidx.compose.ui.R at run time) with ids that match that APK;
#   4. compiles the R classes (main packages into the main classes, test-only ones into the test classes);
#   5. writes com/android/tools/test_config.properties, which Robolectric reads (binary resources mode).
set -euo pipefail
: "${BASEDIR:?}" "${BUILD_DIR:?}" "${AAR_DIR:?}" "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
JAVA_BIN=${JAVA_HOME:+$JAVA_HOME/bin/}

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install unzip" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }

APP_MANIFEST=${APP_MANIFEST:-$BASEDIR/src/main/AndroidManifest.xml}
APP_RES=${APP_RES:-$BASEDIR/src/main/res}
OUT=$BUILD_DIR/aapt
APP_PKG=$(grep -o 'package="[^"]*"' "$APP_MANIFEST" | head -1 | cut -d'"' -f2)
rm -rf "$OUT"
mkdir -p "$OUT/res" "$OUT/gen" "$CLASSES_DIR" "$TEST_CLASSES_DIR"

res_args=()
[ -d "$APP_RES" ] && res_args+=(-S "$APP_RES")
main_manifests=()
test_manifests=()
read -ra main_pkgs <<<"${APP_EXTRA_PKGS//:/ }"   # packages of the app's own code that use its R (R.drawable.ic_notification)
test_pkgs=()

# 1. AARs -> folders -> classes
for scope in main test; do
  case $scope in main) dest=$CLASSES_DIR ;; test) dest=$TEST_CLASSES_DIR ;; esac
  for aar in "$AAR_DIR/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    # $AAR_DIR/test receives every AAR (see pom.xml): keep only the test-only ones there
    if [ "$scope" = test ] && [ -e "$AAR_DIR/main/${aar##*/}" ]; then rm -f "$aar"; continue; fi
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    if [ -f "$dir/AndroidManifest.xml" ]; then
      if [ $scope = main ]; then main_manifests+=("$dir/AndroidManifest.xml"); else test_manifests+=("$dir/AndroidManifest.xml"); fi
      pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
    else
      pkg=
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      cp -r "$dir/res" "$OUT/res/${dir##*/}"
      res_args+=(-S "$OUT/res/${dir##*/}")
      if [ -n "$pkg" ]; then
        if [ $scope = main ]; then main_pkgs+=("$pkg"); else test_pkgs+=("$pkg"); fi
      fi
    fi
  done
  rm -rf "$dest/META-INF/MANIFEST.MF" "$dest/META-INF/versions" "$dest/module-info.class"
done

# 2. manifests
# (aapt wants the file to be called AndroidManifest.xml)
mkdir -p "$OUT/manifest/main" "$OUT/manifest/test"
"${JAVA_BIN}java" "$BASEDIR/tools/ManifestMerge.java" "$OUT/manifest/main/AndroidManifest.xml" "$APP_MANIFEST" ${main_manifests[@]+"${main_manifests[@]}"}
"${JAVA_BIN}java" "$BASEDIR/tools/ManifestMerge.java" "$OUT/manifest/test/AndroidManifest.xml" "$OUT/manifest/main/AndroidManifest.xml" ${test_manifests[@]+"${test_manifests[@]}"}

# 3. resources. Two things in current AARs break Debian's old aapt:
#  - the short form <id name="x"/> (aapt2 only): rewrite it to <item type="id" name="x"/>;
#  - framework attributes newer than its Android 10 framework-res.apk: android:lStar (API 31, in
#    androidx.core's ColorStateListItem styleable and colour state lists): drop them. So the
#    R.styleable.ColorStateListItem_android_lStar field is missing (used only by
#    ColorStateListInflaterCompat, for colour state lists inflated on API < 31).
grep -rlE '<id name=' "$OUT/res" | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
grep -rlE 'android:lStar' "$OUT/res" | xargs -r sed -i -E \
  -e '/<attr name="android:lStar"[^>]*\/>/d' \
  -e 's/ android:lStar="[^"]*"//g'

all_pkgs=$(printf '%s\n' ${main_pkgs[@]+"${main_pkgs[@]}"} ${test_pkgs[@]+"${test_pkgs[@]}"} | sort -u | grep -vxF "$APP_PKG" | paste -sd: -)
"$AAPT" package -f -m --auto-add-overlay \
  -M "$OUT/manifest/test/AndroidManifest.xml" -I "$FRAMEWORK_RES" "${res_args[@]}" \
  -J "$OUT/gen" --extra-packages "$all_pkgs" \
  -F "$OUT/resources.ap_"

# 4. R classes
: > "$OUT/r-main.txt"
: > "$OUT/r-test.txt"
main_set=$(printf '%s\n' "$APP_PKG" ${main_pkgs[@]+"${main_pkgs[@]}"} | sort -u)
while IFS= read -r r; do
  pkg=$(dirname "${r#"$OUT/gen/"}" | tr / .)
  if grep -qxF "$pkg" <<<"$main_set"; then echo "$r" >> "$OUT/r-main.txt"; else echo "$r" >> "$OUT/r-test.txt"; fi
done < <(find "$OUT/gen" -name R.java)
"${JAVA_BIN}javac" -nowarn -encoding UTF-8 --release 17 -d "$CLASSES_DIR" @"$OUT/r-main.txt"
[ -s "$OUT/r-test.txt" ] && "${JAVA_BIN}javac" -nowarn -encoding UTF-8 --release 17 -d "$TEST_CLASSES_DIR" @"$OUT/r-test.txt"

# 5. Robolectric
mkdir -p "$TEST_CLASSES_DIR/com/android/tools"
cat > "$TEST_CLASSES_DIR/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$OUT/manifest/test/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-prepare: $(ls "$AAR_DIR"/main/*.aar 2>/dev/null | wc -l) main + $(ls "$AAR_DIR"/test/*.aar 2>/dev/null | wc -l) test-only AARs, $((${#res_args[@]} / 2)) res dirs, $(wc -l < "$OUT/r-main.txt") + $(wc -l < "$OUT/r-test.txt") R classes -> $OUT/resources.ap_"

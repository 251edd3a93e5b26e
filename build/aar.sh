#!/usr/bin/env bash
# Android resources and AARs for a Maven build (no Gradle, no SDK). Run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin:build-classpath wrote the AAR lists target/aar/main.txt and target/aar/test.txt.
#  1. unzips each AAR (from the local repo, $1) into target/aar/{main,test}/<group.artifact-version>/, fixes its res
#     for aapt 1, and extracts its classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes (test)
#  2. aapt (Debian's, v10) compiles src/main/res + every AAR's res against framework-res.apk (API 29):
#     target/resources.ap_ (binary resources + manifest), target/R.txt, target/generated-sources/r/<app>/R.java;
#     each AAR package gets a small R whose nested classes extend the app's (library bytecode resolves through it)
#  3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric (binary resource mode)
#  0. (first) copies the source files that build/sources.txt lists from src/main/java to target/src, the build's source root
set -euo pipefail
REPO=${1:?usage: aar.sh LOCAL_REPO}
BASE=$(cd "$(dirname "$0")/.." && pwd)
T=$BASE/target
APP_PKG=com.zalrelio.weatherxs
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
if ! command -v "$AAPT" >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "build/aar.sh: needs Debian's aapt and framework-res.apk: apt-get install -y aapt android-framework-res" >&2; exit 1
fi

# the first-commit files in the build: one path a line under src/main/java (# starts a comment)
rm -rf "$T/src"; mkdir -p "$T/src"
(cd "$BASE/src/main/java" && sed -e 's/#.*//' -e '/^\s*$/d' "$BASE/build/sources.txt" | xargs -r cp --parents -t "$T/src")

extract() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
name_of() { # <repo>/g/r/o/u/p/artifact/version/artifact-version.aar -> g.r.o.u.p.artifact-version
  local rel=${1#"$REPO"/} v a g
  v=$(basename "$(dirname "$rel")"); a=$(basename "$(dirname "$(dirname "$rel")")"); g=$(dirname "$(dirname "$(dirname "$rel")")")
  echo "${g//\//.}.$a-$v"
}
# AARs hold aapt2-era XML; three rewrites make it acceptable to aapt 1:
#  <id name="x"/> -> <item type="id" name="x"/>;  <attr format=".." name="android:x"/> inside a styleable loses the
#  format ('Attribute "android:alpha" has already been defined');  "@id/x" -> "@+id/x" outside values/ (aapt 1
#  rejects an id that a later element of the same file declares)
fix_res() {
  find "$1" -path '*/values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
       -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  find "$1" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
}

main_aars=(); test_aars=()
IFS=: read -r -a main_aars < "$T/aar/main.txt" || true
IFS=: read -r -a all_aars < "$T/aar/test.txt" || true
for a in "${all_aars[@]}"; do [[ " ${main_aars[*]} " == *" $a "* ]] || test_aars+=("$a"); done

# a changed AAR set leaves stale classes behind: start the class folders afresh (this runs before compiling)
list=$(printf '%s\n' "${all_aars[@]}")
if [ ! -f "$T/aar/last.txt" ] || [ "$list" != "$(cat "$T/aar/last.txt")" ]; then
  rm -rf "$T/classes" "$T/test-classes" "$T/aar/main" "$T/aar/test"
fi
unpack() { # $1: main|test, $2: class folder, rest: AAR files
  local kind=$1 out=$2; shift 2; mkdir -p "$out" "$T/aar/$kind"
  for aar in "$@"; do
    local dir; dir=$T/aar/$kind/$(name_of "$aar")
    if [ ! -f "$dir/.unpacked" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; extract "$aar" "$dir"
      [ -d "$dir/res" ] && fix_res "$dir/res"
      for j in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$j" ] && extract "$j" "$out"; done
      touch "$dir/.unpacked"
    fi
  done
}
unpack main "$T/classes" "${main_aars[@]}"
unpack test "$T/test-classes" "${test_aars[@]}"
echo "$list" > "$T/aar/last.txt"

# resources: the app's first (it wins), then each AAR's res in pom order (--auto-add-overlay)
res=(-S "$BASE/src/main/res"); pkgs=()
for aar in "${main_aars[@]}"; do
  dir=$T/aar/main/$(name_of "$aar")
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
R=$T/generated-sources/r; rm -rf "$R"; mkdir -p "$R"
extra=(); [ "${R_MODE:-}" = extra ] && extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")   # full R copies: ~2 MB each
"$AAPT" package -f -m --auto-add-overlay --no-crunch --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" -I "$FRAMEWORK" "${extra[@]}" \
  -J "$R" -F "$T/resources.ap_" --output-text-symbols "$T"
if [ "${R_MODE:-}" != extra ]; then
  appR=$R/${APP_PKG//.//}/R.java
  sed -i 's/^    public static final class /    public static class /' "$appR"
  types=$(sed -n 's/^    public static class \([a-z_]*\) {.*/\1/p' "$appR")
  for p in "${pkgs[@]}"; do
    [ "$p" = "$APP_PKG" ] && continue
    mkdir -p "$R/${p//.//}"
    { echo "package $p;"; echo "/** Generated by build/aar.sh: the ids live in $APP_PKG.R */"; echo "public final class R {"; echo "  private R() {}"
      for t in $types; do echo "  public static final class $t extends $APP_PKG.R.$t { private $t() {} }"; done
      echo "}"; } > "$R/${p//.//}/R.java"
  done
fi

cfg=$T/test-classes/com/android/tools; mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_resources=$BASE/src/main/res
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "build/aar.sh: ${#main_aars[@]} AARs (+${#test_aars[@]} test), ${#pkgs[@]} library R classes, resources.ap_ $(stat -c %s "$T/resources.ap_") bytes"

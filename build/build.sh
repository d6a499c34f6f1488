#!/usr/bin/env bash
# Called by Maven (pom.xml): `build.sh main` makes the resources (aapt) and compiles the Kotlin of
# the main code and stubs/; `build.sh test` compiles the Kotlin tests. Maven has already copied
# the AARs to target/aars, the tools to target/tools and target/plugin, and written the class
# paths to target/compile.cp and target/test.cp.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
t=$root/target
framework=/usr/share/android-framework-res/framework-res.apk

unpack_aars() {
  mkdir -p "$t/aar" "$t/aar-classes"
  for a in "$t"/aars/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    if [ -d "$d" ] && [ "$d" -nt "$a" ]; then continue; fi
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    # Debian's aapt (v1) does not read some values written for aapt2
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g'
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$t/aar-classes"; fi
    done
  done
}

aar_jars() { ls "$t"/aar/*/classes.jar "$t"/aar/*/libs/*.jar 2>/dev/null | tr '\n' ':'; }

patch_plugin() {
  # The 1.9.22 android-extensions plugin stops with "no longer supported" from one call,
  # AndroidComponentRegistrar.reportRemovedError; a copy without that call runs as before.
  local src=$t/plugin/kotlin-android-extensions-$KOTLIN_VERSION.jar out=$t/plugin/android-extensions-patched.jar
  if [ -f "$out" ] && [ "$out" -nt "$src" ]; then return; fi
  java -cp "$t/plugin/asm-9.6.jar" build/PatchPlugin.java "$src" "$out"
}

resources() {
  local gen=$t/generated-sources/r pkgs
  pkgs=$(for d in "$t"/aar/*; do
    [ ! -d "$d/res" ] || sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1
  done | sort -u | tr '\n' ':')
  local args=()
  for d in "$t"/aar/*; do if [ -d "$d/res" ]; then args+=(-S "$d/res"); fi; done
  rm -rf "$gen"; mkdir -p "$gen" "$t/assets"
  if [ -d src/main/assets ]; then cp -r src/main/assets/. "$t/assets/"; fi
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${args[@]}" -A "$t/assets" \
    -J "$gen" --extra-packages "${pkgs%:}" -F "$t/resources.ap_"
  # Debian's aapt has no res/navigation: the graphs are in res/xml, and R.navigation repeats
  # R.xml for the code that names them so.
  local r=$gen/com/renrorel/coterie/R.java
  awk '/public static final class xml \{/{x=1} x{b=b $0 "\n"} {print} x&&/^    \}/{x=0; sub(/class xml/, "class navigation", b); printf "%s", b}' \
    "$r" > "$r.tmp" && mv "$r.tmp" "$r"
}

sources() {
  # build/sources.txt: the files and folders in the build (Kotlin and Java), one a line; a line
  # "-path" takes a file or folder out again. `sources test` gives the ones under src/test.
  local inc=() exc=()
  while read -r l; do
    l=${l%%#*}; l=$(echo "$l" | xargs); [ -z "$l" ] && continue
    if [[ $l == -* ]]; then exc+=("${l#-}"); else inc+=("$l"); fi
  done < build/sources.txt
  find "${inc[@]}" \( -name '*.kt' -o -name '*.java' \) | sort -u | while read -r f; do
    case $f in src/test/*) side=test ;; *) side=main ;; esac
    if [ "$side" != "${1:-main}" ]; then continue; fi
    skip=
    for e in "${exc[@]+"${exc[@]}"}"; do [[ $f == "$e" || $f == "$e"/* ]] && skip=1; done
    if [ -z "$skip" ]; then echo "$f"; fi
  done
}

kotlinc() {
  # android-all carries the platform's nullability annotations, which the SDK's android.jar leaves
  # out: they are ignored, so that platform calls keep their platform types.
  local tools
  tools=$(ls "$t"/tools/*.jar | tr '\n' ':')
  java -Xmx4g -Xss4m -cp "$tools" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
    -no-stdlib -no-reflect -jvm-target 17 -nowarn -Xskip-metadata-version-check \
    -Xnullability-annotations=@android.annotation:ignore \
    -Xplugin="$t/plugin/android-extensions-patched.jar" \
    -P plugin:org.jetbrains.kotlin.android:package=com.renrorel.coterie \
    -P plugin:org.jetbrains.kotlin.android:experimental=true \
    -P "plugin:org.jetbrains.kotlin.android:variant=main;$root/src/main/res" \
    "$@"
}

room() {
  # Room's generated code: kapt runs Room's processor (build/apt/pom.xml) over the db package and
  # ui/editor/TopicEditorDatabase.kt, and javac compiles what it writes. The processor (2.0.0)
  # can't read Kotlin 1.9 metadata: the stubs go without it (stripMetadata).
  local db
  db=$(grep -E '/coterie/(db/|ui/editor/TopicEditorDatabase\.kt)' "$t/sources.list" || true)
  [ -n "$db" ] || return 0
  if [ ! -f "$t/apt.cp" ] || [ build/apt/pom.xml -nt "$t/apt.cp" ]; then
    mvn -q -B -f build/apt/pom.xml dependency:build-classpath -Dmdep.outputFile="$t/apt.cp" >/dev/null
  fi
  local k=plugin:org.jetbrains.kotlin.kapt3 ap=()
  for j in $(tr ':' ' ' < "$t/apt.cp"); do ap+=(-P "$k:apclasspath=$j"); done
  rm -rf "$t/kapt"; mkdir -p "$t/kapt/stubs" "$t/kapt/classes" "$t/kapt/incr" "$t/kapt/src"
  kotlinc -Xplugin="$t/plugin/kotlin-annotation-processing-embeddable-$KOTLIN_VERSION.jar" -P "$k:aptMode=stubsAndApt" -P "$k:correctErrorTypes=true" -P "$k:stripMetadata=true" \
    -P "$k:stubs=$t/kapt/stubs" -P "$k:classes=$t/kapt/classes" -P "$k:sources=$t/kapt/src" \
    -P "$k:incrementalData=$t/kapt/incr" "${ap[@]}" \
    -cp "$t/classes:$(cat "$t/compile.cp"):$(aar_jars)" -d "$t/kapt/out" $db
  local gen
  gen=$(find "$t/kapt/src" -name '*.java')
  [ -n "$gen" ] || return 0
  javac -proc:none -nowarn -cp "$t/classes:$(cat "$t/compile.cp"):$(aar_jars)" -d "$t/classes" $gen
}

KOTLIN_VERSION=$(sed -n 's#.*<kotlin.version>\(.*\)</kotlin.version>.*#\1#p' pom.xml)

case "${1:-}" in
  main)
    unpack_aars
    patch_plugin
    resources
    sources > "$t/sources.list"
    mkdir -p "$t/classes"
    # kotlinc leaves its -d folder out of -cp when the strings are equal: give it as ./classes
    kotlinc -d "$t/./classes" -cp "$(cat "$t/compile.cp"):$(aar_jars)" \
      @"$t/sources.list" "$t/generated-sources/r"
    # Java sources in the list (stand-ins in stubs/) compile after the Kotlin that they were read with
    if grep -q '\.java$' "$t/sources.list"; then
      javac -proc:none -nowarn -cp "$t/classes:$(cat "$t/compile.cp"):$(aar_jars)" -d "$t/classes" \
        $(grep '\.java$' "$t/sources.list")
    fi
    room
    ;;
  test)
    mkdir -p "$t/test-classes/com/android/tools"
    cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=com.renrorel.coterie
EOF
    sources test > "$t/test-sources.list"
    [ -s "$t/test-sources.list" ] || exit 0
    kotlinc -d "$t/./test-classes" -cp "$t/classes:$(cat "$t/test.cp"):$(aar_jars)" @"$t/test-sources.list"
    ;;
  *) echo "usage: build.sh main|test" >&2; exit 2 ;;
esac

#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# into target/aars, puts their classes on the class path (target/classes), compiles res/ with the
# libraries' res/ through Debian's aapt into target/resources.ap_ and the libraries' R classes, and
# writes the Robolectric config that points at them.
set -euo pipefail
cd "$(dirname "$0")"
base=$PWD t=$PWD/target
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-config/com/android/tools"
for aar in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$aar" .aar)"
  [ "$d" -nt "$aar" ] && continue
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$t/classes"
  done
  # What Debian's aapt (v1) can't read in these libraries' res/
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
done
# Dependents before their dependencies: the first res/ that defines a resource wins.
order="material appcompat appcompat-resources constraintlayout coordinatorlayout cardview recyclerview
  swiperefreshlayout viewpager2 transition fragment glide play-services-basement core"
res=() pkgs=()
for n in $order $(ls "$t/aar"); do
  d="$t/aar/$n"
  [[ -d $d/res && -n $(ls -A "$d/res") && ! " ${res[*]} " =~ " $d/res " ]] || continue
  res+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  [ "$p" = androidx.recyclerview ] || pkgs+=("$p")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The app's own R is committed (src/main/java): its ids are pinned by res/values/public.xml.
rm -f "$t/generated-sources/r/com/wellalio/wellalio/R.java"
cat > "$t/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.wellalio.wellalio
PROPS

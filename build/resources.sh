#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks the androidx AARs that
# maven-dependency-plugin copied to target/aars, links their res with ours through Debian's aapt
# into the resource apk that Robolectric reads, and generates the androidx packages' R classes.
# The hand-written src/main/java/com/bralaren/inspection/R.java stays the R that is compiled.
set -euo pipefail
app_id="$1"
root=$(cd "$(dirname "$0")/.." && pwd)
t="$root/target"
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/aapt" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/aapt" "$t/generated-sources/r" "$t/classes" "$t/test-classes"

res_args=(-S "$root/src/main/res")
packages=()
for scope in compile runtime test; do
  [ -d "$t/aars/$scope" ] || continue
  classes="$t/classes"
  if [ "$scope" = test ]; then classes="$t/test-classes"; fi
  for aar in "$t/aars/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar/$name"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ "$scope" = test ]; then continue; fi
    if [ -d "$dir/res" ]; then
      # aapt1 rejects the <id name="x"/> form that aapt2-built AARs use in res/values.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # Only packages whose R the AAR bytecode references get an R class.
    refs=$(unzip -p "$dir/classes.jar" 2>/dev/null | grep -ac "${pkg//.//}/R\\$" || true)
    if [ -n "$pkg" ] && [ "$refs" != 0 ]; then packages+=("$pkg"); fi
  done
done

sed "s/\${applicationId}/$app_id/g" "$root/src/main/AndroidManifest.xml" > "$t/aapt/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -I "$framework" -M "$t/aapt/AndroidManifest.xml" \
  "${res_args[@]}" -A "$root/src/main/assets" --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/aapt/resources.ap_"
rm -f "$t/generated-sources/r/com/bralaren/inspection/R.java"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$t/aapt/AndroidManifest.xml
android_resource_apk=$t/aapt/resources.ap_
android_custom_package=com.bralaren.inspection
EOF

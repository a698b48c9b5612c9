#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aars (classes into target/classes,
# androidx.test ones into target/test-classes) and compiles the resources with Debian's aapt into
# R sources and the resource package that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/generated
res_args=(-S src/main/res)
packages=()
for aar in $t/aars/*.aar; do
  dir=$t/aars/$(basename "$aar" .aar)
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  out=$t/classes
  case $(basename "$aar") in androidx.*) out=$t/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --extra-packages "$extra" -F $t/generated/resources.ap_

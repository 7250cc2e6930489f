#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here: unpacks the support library's AARs onto
# the class path and makes R and the resource APK with Debian's aapt.
#   build/android.sh main   (generate-sources)        AARs of the compile scope -> target/classes, R
#   build/android.sh test   (generate-test-resources) AARs of the test scope -> target/test-classes
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
target=$top/target

unpack() { # $1: folder of AARs, $2: where their classes go
  local aar dir
  mkdir -p "$2"
  find "$1" -name '*.aar' | sort | while read -r aar; do
    dir=$target/aars/exploded/$(basename "$aar" .aar)-$(echo "$aar" | md5sum | cut -c1-8)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    echo "$dir"
  done
}

case "$1" in
main)
  res=() packages=()
  for dir in $(unpack "$target/aars/main" "$target/classes"); do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
  assets=()
  [ -d src/main/assets ] && assets=(-A src/main/assets)
  rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" "${assets[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
  ;;
test)
  unpack "$target/aars/test" "$target/test-classes" > /dev/null
  mkdir -p "$target/test-classes/com/android/tools"
  cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=velvomex.dubstep.music.ru
PROPS
  ;;
esac

#!/usr/bin/env bash
# Maven has no Android plug-in here: this unpacks the aars that maven-dependency-plugin copied into target/aar-files,
# puts their classes where javac and surefire see them, and runs aapt once over the app's, the SDK's and the aars'
# resources, writing R for each package that needs one and the resources apk that Robolectric loads.
set -euo pipefail
framework_res=$1
target=target
mkdir -p "$target/aars" "$target/classes" "$target/generated-sources/r"
res_dirs=()
packages=(com.calravik.retail.android)
for aar in "$target"/aar-files/*.aar; do
  dir="$target/aars/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF'; fi
  done
  if [ -d "$dir/res" ]; then res_dirs+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
  -S src/main/res "${res_dirs[@]}" -A src/main/assets -J "$target/generated-sources/r" \
  --custom-package com.selralio.kheni.nuktamember --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"

#!/usr/bin/env bash
# Android build steps Maven has no plugin for: Debian's aapt makes R (final ids) and the resource table from the
# app's res/ and each aar's res/, the aars' classes.jar go on the class path, and Robolectric gets its config.
# Usage: android.sh <project dir> <target dir>   (run by exec-maven-plugin after the aars are copied to target/aars)
set -euo pipefail
base=$1 target=$2
aars=$target/aars
res=() pkgs=()
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
for file in "$aars"/*.aar; do
	aar=${file%.aar}
	[ -d "$aar" ] || (mkdir "$aar" && cd "$aar" && jar xf "$file")
	if [ -d "$aar/res" ]; then
		res+=(-S "$aar/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
	fi
	if [ -f "$aar/classes.jar" ]; then (cd "$target/classes" && jar xf "$aar/classes.jar"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
	-A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
	-J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.draverel.RMU1config
PROPS

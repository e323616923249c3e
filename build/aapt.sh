#!/bin/bash
# Unpacks the AARs that the dependency plugin copied (their classes go to the class path, their
# resources to aapt) and makes R and the resource package that Robolectric loads.
set -e
T="$1"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/android" "$T/aar/x" src/main/assets
RES=()
PKGS=()
for kind in main provided test; do
	for aar in "$T"/aar/$kind/*.aar; do
		[ -e "$aar" ] || continue
		dir="$T/aar/x/$(basename "$aar" .aar)"
		rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
		out="$T/classes"
		[ "$kind" = test ] && out="$T/test-classes"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$out"
		done
		if [ "$kind" = main ]; then
			[ -d "$dir/res" ] && RES+=(-S "$dir/res")
			PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
		fi
	done
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
	${EXTRA:+--extra-packages "$EXTRA"} -A src/main/assets -I "$FRAMEWORK" \
	-J "$T/generated-sources/r" -F "$T/android/resources.ap_"

#!/usr/bin/env bash
# Packages src/main/AndroidManifest.xml, src/main/res and src/main/assets with Debian's aapt2 against
# framework-res.apk into target/resources.apk. Every id keeps the value of the committed R.java:
# the stable-ids list is made from it. The R.java and Manifest.java aapt2 writes are never compiled.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aapt
mkdir -p "$out"
awk '/public static final class/ { type = $5 }
     /public static final int/ { split($0, a, /[ =;]+/); for (i = 1; i <= length(a); i++) if (a[i] == "int") { name = a[i+1]; val = a[i+2] }
       if (type == "style") gsub(/_/, ".", name);
       printf "com.alvavan.sunno:%s/%s = 0x%08x\n", type, name, val }' src/main/java/com/alvavan/sunno/R.java > "$out/ids.txt"
rm -f "$out/compiled.zip"
args=()
if [ -d src/main/res ]; then
	aapt2 compile --dir src/main/res -o "$out/compiled.zip"
	args+=("$out/compiled.zip")
fi
[ -d src/main/assets ] && args+=(-A src/main/assets)
aapt2 link -o target/resources.apk -I /usr/share/android-framework-res/framework-res.apk \
	--manifest src/main/AndroidManifest.xml --stable-ids "$out/ids.txt" --java "$out/gen" "${args[@]}"

#!/usr/bin/env bash
# Build step (Maven's generate-sources; argument: target/). Maven lists the AARs but puts none on a
# class path, so this unpacks them: classes into target/classes (test-only ones into target/test-classes),
# and packages src/main/res with their res through Debian's aapt (v1) into target/app.ap_, which
# Robolectric loads, writing the libraries' R classes into target/generated-sources/r. The app's own
# R.java is committed; res/values/public.xml pins its numbers.
set -euo pipefail
out=$1
main=$(cd "$(dirname "$0")/../src/main" && pwd)
gen=$out/generated-sources/r
rm -rf "$out/aars" "$gen"
mkdir -p "$out/aars" "$gen" "$out/classes" "$out/test-classes"
res=() packages=()
for aar in $(tr ':' ' ' < "$out/aars-test.txt"); do
  dir=$out/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  classes=$out/test-classes
  if grep -qF "$aar" "$out/aars-main.txt"; then
    classes=$out/classes
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # The committed androidx.viewpager.R stands; androidx.appcompat is the package aapt writes below.
    case "$package" in androidx.viewpager|androidx.appcompat) ;; *) [ -s "$dir/R.txt" ] && packages+=("$package") ;; esac
    if [ -d "$dir/res" ]; then
      # aapt v1 reads neither the <id name=".."/> shorthand nor a format on a framework attr.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
      res+=(-S "$dir/res")
    fi
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
done

# androidx.core names android:lStar (API 31), which Debian's framework-res.apk (API 29) lacks: a package
# "android" holding that one attr, at its framework number, is a second base for aapt (which then warns,
# harmlessly, of that type's entry count: the warnings are filtered out).
lstar=$out/lstar
mkdir -p "$lstar/res/values"
echo '<manifest package="android"/>' > "$lstar/AndroidManifest.xml"
cat > "$lstar/res/values/values.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -F "$out/lstar.ap_"

aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$out/lstar.ap_" \
  -J "$gen" --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$out/app.ap_" 2>&1 | { grep -v 'ResourceType W' || true; }

#!/usr/bin/env bash
# Called by Maven (antrun, generate-sources) with the build folder. Maven puts no AAR on a class
# path, so this unpacks each AAR that maven-dependency-plugin copied to $1/aar: classes into
# target/classes (androidx.test's into target/test-classes), resources into one aapt run with the
# app's own, which writes the R classes and the resources apk that Robolectric loads.
set -euo pipefail
target=$1
aar=$target/aar
gen=$target/generated-sources/aapt
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/assets" "$gen"

res_args=() packages=()
for file in "$aar"/*/*/*.aar; do
    dir=${file%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$file" -d "$dir"
    case $file in "$aar"/test/*) classes=$target/test-classes ;; *) classes=$target/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    [ "$classes" = "$target/classes" ] || continue
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know <id name="x"/>.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
# The app's R is the project's own src/main/java/ru/brirara/R.java, with the ids of res/values/public.xml.
rm -f "$gen/ru/brirara/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=ru.brirara
EOF

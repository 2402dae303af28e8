#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied to target/aar: unpacks them, puts their
# classes in target/classes, links their resources with the app's through Debian's aapt into one
# resource apk (read by Robolectric) and compiles the R classes beside them.
set -euo pipefail
out=target/classes gen=target/generated-sources/r
mkdir -p $out $gen
res=() pkgs=()
for file in target/aar/*.aar; do
    aar=${file%.aar}
    rm -rf $aar && mkdir $aar && (cd $aar && jar xf ../$(basename $file))
    [ -f $aar/classes.jar ] && (cd $out && jar xf ../../$aar/classes.jar)
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/AndroidManifest.xml | head -1))
    [ -d $aar/res ] || continue
    # aapt 10 refuses <id name="x"/> in values, a format on an android: attr, and @id/x in a layout
    # before x is declared.
    find $aar/res -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's/<id name="([^"]*)"/<item type="id" name="\1"/g' \
        -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' \
        -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' {} +
    find $aar/res -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S $aar/res)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $gen -F target/resources.ap_ \
    --extra-packages $(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
javac -nowarn -d $out $(find $gen -name R.java)

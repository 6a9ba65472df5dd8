#!/usr/bin/env bash
# Called by pom.xml (generate-resources): puts the AARs' classes on the class path and links the
# app's and the libraries' resources with Debian's aapt (see ../shared/BUILD-NOTES.md).
#   $1  the build directory (target)
set -euo pipefail
shopt -s nullglob
T=$(cd "$1" && pwd)
ROOT=$(cd "$T/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
LIBS="$T/aar-x"          # unpacked AARs
RES="$T/aar-res"         # their res folders, rewritten for aapt1
mkdir -p "$T/classes" "$T/test-classes"

unpack() {  # $1 aar, $2 class output folder
  local name d
  name=$(basename "$1" .aar); d="$LIBS/$name"
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d "$2" -x 'META-INF/MANIFEST.MF' >/dev/null
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -d "$2" -x 'META-INF/MANIFEST.MF' >/dev/null; done
  return 0
}

if [ ! -f "$T/aar-x.stamp" ]; then
  rm -rf "$LIBS" "$RES"
  for a in "$T"/aar/main/*.aar; do unpack "$a" "$T/classes"; done
  for a in "$T"/aar/test/*.aar; do
    [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
  done
  # Copy each library's res without the folders aapt1 can't read (-v30 and up).
  for d in "$LIBS"/*/; do
    [ -d "$d/res" ] || continue
    n=$(basename "$d"); mkdir -p "$RES/$n"
    for r in "$d"/res/*/; do
      case "$(basename "$r")" in *-v3[0-9]|*-v3[0-9]-*|*-v[4-9][0-9]*) continue;; esac
      cp -r "$r" "$RES/$n/"
    done
  done
  # <macro> is aapt2-only: replace @macro/N by its value and drop the definitions.
  grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$RES" \
    | perl -ne 'print "$1\t$2\n" if /<macro name="([^"]+)">([^<]*)<\/macro>/' > "$T/macros.tsv" || true
  find "$RES" -name '*.xml' -print0 | xargs -0 perl -i -e '
    BEGIN { open my $m, "<", "'"$T"'/macros.tsv"; while (<$m>) { chomp; my ($k, $v) = split /\t/, $_, 2; $M{$k} = $v; } }
    while (<>) {
      my $values = $ARGV =~ m{/values[^/]*/[^/]+$};
      s/\@macro\/([A-Za-z0-9_.]+)/exists $M{$1} ? $M{$1} : "\@macro\/$1"/ge;
      s/^\s*<macro name="[^"]+">[^<]*<\/macro>\s*$//;
      if ($values) {
        s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g;
        s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
        s/<attr format="[^"]*"\s+(name="android:[^"]+")/<attr $1/g;
        s/<dimen name="([^"]+)">([-0-9.]+)%p?<\/dimen>/<item name="$1" type="dimen">$2%<\/item>/g;
      } else {
        s/"\@id\//"\@+id\//g;
      }
      print;
    }'
  touch "$T/aar-x.stamp"
fi

# Link: the app's res first (it wins), then each library's as overlays.
args=(); pkgs=()
for d in "$RES"/*/; do args+=(-S "$d"); done
for d in "$LIBS"/*/; do
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    p=$(perl -ne 'if (/package="([^"]+)"/) { print $1; exit }' "$d/AndroidManifest.xml")
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
GEN="$T/generated-r"
rm -rf "$GEN"; mkdir -p "$GEN"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay --no-crunch -m \
  -M "$ROOT/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$ROOT/src/main/res" "${args[@]}" \
  --extra-packages "$extra" -J "$GEN" -F "$T/app-res.apk"

# The committed R.java stays; the libraries' R classes are compiled for their code to read.
rm -f "$GEN/com/lanbevan/app/R.java"
find "$GEN" -name R.java > "$T/r-sources.txt"
javac -nowarn -encoding UTF-8 --release 17 -d "$T/classes" @"$T/r-sources.txt"

# Robolectric reads the linked resources and the manifest from this apk.
mkdir -p "$T/test-classes/com/android/tools"
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$T/app-res.apk" "$ROOT/src/main/AndroidManifest.xml" \
  > "$T/test-classes/com/android/tools/test_config.properties"

#!/bin/sh
# Build step (run by maven-antrun in process-resources): puts the AAR libraries' classes and R
# classes on the class path, and packages the app's manifest, resources and assets with aapt.
# Usage: sh build/android.sh <build dir> <framework-res.apk>
set -eu
T=$1
FRAMEWORK=$2
CLASSES=$T/classes
WORK=$T/android
mkdir -p "$CLASSES" "$WORK"

# 1. Each AAR's classes.jar and libs/*.jar into the class path, and its R.txt into a library R class.
stamp=$WORK/aars.done
if [ ! -f "$stamp" ] || [ -n "$(find "$T/aars" -name '*.aar' -newer "$stamp" 2>/dev/null)" ]; then
  rm -rf "$WORK/aar" "$WORK/rsrc" "$WORK/rlist" "$WORK/ids.tsv"
  mkdir -p "$WORK/aar" "$WORK/rsrc"
  for aar in $(find "$T/aars" -name '*.aar' | sort); do
    name=$(basename "$aar" .aar)
    dir=$WORK/aar/$name
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar" classes.jar R.txt AndroidManifest.xml libs 2>/dev/null || true)
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] || continue
      (cd "$CLASSES" && jar xf "$j")
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # A package with a committed R class keeps it.
    if [ -s "$dir/R.txt" ] && [ -n "$pkg" ] && [ ! -f "src/main/java/$(echo "$pkg" | tr . /)/R.java" ]; then
      echo "$pkg $dir/R.txt" >> "$WORK/rlist"
    fi
  done
  find "$CLASSES/META-INF" -type f ! -name '*.kotlin_module' -delete 2>/dev/null || true
  # One id for each type/name across all libraries, outside the app's 0x7f space, as a merged R has.
  if [ -f "$WORK/rlist" ]; then
    while read -r pkg rtxt; do
      out=$WORK/rsrc/$(echo "$pkg" | tr . _)/R.java
      mkdir -p "$(dirname "$out")"
      awk -v pkg="$pkg" -v ids="$WORK/ids.tsv" '
        BEGIN { while ((getline l < ids) > 0) { split(l, f, "\t"); id[f[1]] = f[2]; if (f[3] > ntype[f[4]]) ntype[f[4]] = f[3]; tix[f[4]] = f[5]; if (f[5] > nt) nt = f[5] } }
        function idof(type, name,   k) {
          k = type "/" name
          if (!(k in id)) {
            if (!(type in tix)) tix[type] = ++nt
            n = ++ntype[type]
            id[k] = sprintf("0x7e%02x%04x", tix[type], n)
            printf "%s\t%s\t%d\t%s\t%d\n", k, id[k], n, type, tix[type] >> ids
          }
          return id[k]
        }
        $1 == "int" && $2 != "styleable" { body[$2] = body[$2] "    public static int " $3 " = " idof($2, $3) ";\n"; next }
        $1 == "int" && $2 == "styleable" { body["styleable"] = body["styleable"] "    public static int " $3 " = " $4 ";\n"; next }
        $1 == "int[]" {
          s = ""; c = 0
          for (i = 5; i <= NF; i++) { v = $i; gsub(/[,}]/, "", v); if (v != "") { s = s (c++ ? ", " : "") idof("styleable-attr", $3 "_" c) } }
          body["styleable"] = body["styleable"] "    public static int[] " $3 " = { " s " };\n"
        }
        END {
          print "package " pkg ";"
          print "public final class R {"
          for (t in body) print "  public static final class " t " {\n" body[t] "  }"
          print "}"
        }' "$rtxt" > "$out"
    done < "$WORK/rlist"
    javac -nowarn -d "$CLASSES" $(find "$WORK/rsrc" -name R.java) >/dev/null
  fi
  touch "$stamp"
fi

# 2. The app's manifest, resources and assets, for Robolectric. The committed R.java stays the app's R.
mkdir -p src/main/assets
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I "$FRAMEWORK" -F "$WORK/resources.ap_"

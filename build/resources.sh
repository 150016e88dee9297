#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven copied into target/aars and target/test-aars, and
# links the app's resources with Debian's aapt2: library classes go into target/classes (test ones into
# target/test-classes), the libraries' R classes into target/generated-sources/r, the resource table
# into target/resources.ap_ for Robolectric. The ids in the committed R classes are kept as stable ids.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
COMMITTED="so.plotline.insights androidx.cardview androidx.coordinatorlayout com.capacitorjs.plugins.googlemaps com.talvarex.operatorapp"
mkdir -p $T/aar $T/classes $T/test-classes $T/flat $T/generated-sources/r

unpack() { # aar, classes dir
  local d=$T/aar/$(basename "$1" .aar)
  if [ ! -d "$d" ]; then
    unzip -q -o "$1" -d "$d"
    # API 30+ framework references that the API 29 framework here lacks
    find "$d/res" -maxdepth 1 -type d -name '*-v3?' -exec rm -rf {} + 2>/dev/null || true
    [ ! -f "$d/res/values/values.xml" ] || sed -i 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' "$d/res/values/values.xml"
  fi
  if [ ! -f "$2/.aar-$(basename "$d")" ]; then
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -q -o "$j" -d "$2" -x 'META-INF/*'; done
    touch "$2/.aar-$(basename "$d")"
  fi
}
for f in $T/aars/*.aar; do unpack "$f" $T/classes; done
for f in $T/test-aars/*.aar; do [ -f "$T/aars/$(basename "$f")" ] || unpack "$f" $T/test-classes; done

libs=() pkgs=()
for f in $T/aars/*.aar; do
  name=$(basename "$f" .aar); d=$T/aar/$name
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    [ "$T/flat/$name.flata" -nt "$f" ] || aapt2 compile --dir "$d/res" -o "$T/flat/$name.flata"
    libs+=(-R "$T/flat/$name.flata")
  fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    case " $COMMITTED com.google.android.material " in *" $pkg "*) ;; *) pkgs+=("$pkg");; esac
  fi
done
rm -f $T/flat/app.flata
aapt2 compile --dir src/main/res -o $T/flat/app.flata

# Stable ids from the committed R classes: "<manifest package>:<type>/<resource name> = 0x7f......".
python3 - "$T" <<'EOF'
import glob, re, sys
T = sys.argv[1]
styles = set()
for f in glob.glob('src/main/res/values*/*.xml') + glob.glob(T + '/aar/*/res/values*/*.xml'):
    styles.update(re.findall(r'<style\s+name="([^"]+)"', open(f, encoding='utf-8').read()))
by_field = {s.replace('.', '_'): s for s in styles}
ids = {}
for f in glob.glob('src/main/java/**/R.java', recursive=True):
    kind = None
    for line in open(f, encoding='utf-8'):
        m = re.search(r'class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r'static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', line)
        if m and kind not in (None, 'styleable'):
            name = by_field.get(m.group(1), m.group(1)) if kind == 'style' else m.group(1)
            ids[kind + '/' + name] = int(m.group(2), 0)
with open(T + '/stable-ids.txt', 'w') as out:
    for k, v in sorted(ids.items()):
        out.write('com.talvarex.operatorapp:%s = 0x%08x\n' % (k, v))
EOF

assets=(); [ ! -d src/main/assets ] || assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt2 link --auto-add-overlay --manifest src/main/AndroidManifest.xml -I $FW "${assets[@]}" \
  "${libs[@]}" -R $T/flat/app.flata --stable-ids $T/stable-ids.txt --emit-ids $T/emitted-ids.txt \
  --custom-package com.google.android.material --extra-packages "$extra" \
  --java $T/generated-sources/r -o $T/resources.ap_

# Every committed id that the table holds must have kept its value.
python3 - "$T" <<'EOF'
import sys
T = sys.argv[1]
want = dict(l.strip().split(' = ') for l in open(T + '/stable-ids.txt') if l.strip())
got = dict(l.strip().split(' = ') for l in open(T + '/emitted-ids.txt') if l.strip())
bad = [k for k, v in want.items() if k in got and got[k] != v]
for k in bad:
    print('id changed: %s %s -> %s' % (k, want[k], got[k]))
sys.exit(1 if bad else 0)
EOF

#!/usr/bin/env bash
# Rewrites the pom's exclude list ("not compiling yet") with the files that still fail to compile.
set -eu
cd "$(dirname "$0")/.."
list=$(.ci/compile-check.sh --fixpoint)
python3 - "$list" <<'PY'
import re, sys
files = [f for f in sys.argv[1].split() if f]
pom = open('pom.xml').read()
pad = ' ' * 40
body = ''.join(f'{pad}<exclude name="{f}"/>\n' for f in files)
pom = re.sub(r'<!-- BEGIN not compiling yet -->.*?<!-- END not compiling yet -->',
             lambda m: '<!-- BEGIN not compiling yet -->\n' + body + pad + '<!-- END not compiling yet -->', pom, flags=re.S)
open('pom.xml', 'w').write(pom)
print(f'{len(files)} files left out')
PY

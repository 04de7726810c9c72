#!/usr/bin/env bash
# Compiles every source of src/main/java and stubs/ with javac into a private folder, without Maven's
# target/, so that several people can check at once. Prints javac's errors.
#   .ci/compile-check.sh [--all]     --all: ignore the pom's exclude list
#   .ci/compile-check.sh --fixpoint  prints the files that fail to compile, once the failing ones are left out
# The classpath comes from Maven once, cached in target/classpath.txt.
set -u
cd "$(dirname "$0")/.."
root=$(pwd)
cp_file=$root/target/classpath.txt
if [ ! -s "$cp_file" ]; then
  mkdir -p target
  mvn -B -q dependency:build-classpath -Dmdep.outputFile="$cp_file" >/dev/null || exit 1
fi
work=$(mktemp -d /tmp/compile-check.XXXXXX)
trap 'rm -rf "$work"' EXIT
excluded() {
  sed -n '/BEGIN not compiling yet/,/END not compiling yet/p' pom.xml | grep -o 'name="[^"]*"' | sed 's/name="//;s/"$//'
}
all_sources() { find src/main/java stubs/src/main/java -name '*.java' 2>/dev/null | sort; }
compile() { # $1: list of files; prints errors
  rm -rf "$work/out"; mkdir -p "$work/out"
  javac -nowarn -proc:none -XDshould-stop.ifError=FLOW -encoding UTF-8 -Xmaxerrs 100000 -d "$work/out" -cp "$(cat "$cp_file")" @"$1" 2>&1 | sed "s#^$root/##"
}
case "${1:-}" in
  --all) all_sources > "$work/files"; compile "$work/files" ;;
  --fixpoint)
    all_sources > "$work/files"
    : > "$work/bad"
    while :; do
      grep -vxFf "$work/bad" "$work/files" > "$work/now" || true
      compile "$work/now" | grep -oE '^[^ :]+\.java' | sort -u > "$work/new"
      [ -s "$work/new" ] || break
      echo "round: $(wc -l < "$work/new") failing" >&2
      cat "$work/new" >> "$work/bad"
    done
    sort "$work/bad" | grep '^src/' || true ;;
  *) all_sources | grep -vxFf <(excluded) > "$work/files"; compile "$work/files" ;;
esac

#!/usr/bin/env bash
# Rewrites build/sources.txt with every source that compiles today: compiles all of src/main/java
# and stubs, drops the files with errors, and repeats until the rest compiles (a few minutes a
# round). The test folders listed in build/sources.txt stay.
set -uo pipefail
cd "$(dirname "$0")/.."
t=target; mkdir -p $t
tests=$(grep '^src/test/' build/sources.txt)
head=$(head -1 build/sources.txt)
find src/main/java stubs \( -name '*.kt' -o -name '*.java' \) | sort > $t/grow.set
for i in $(seq 1 20); do
  { echo "$head"; cat $t/grow.set; } > build/sources.txt
  if bash build/build.sh main > $t/grow.err 2>&1; then
    { echo "$head"; cat $t/grow.set; echo "$tests"; } > build/sources.txt
    echo "compiles with $(grep -c '^src/main' build/sources.txt) main files"; exit 0
  fi
  grep -oP '^[^: ]+\.(kt|java)(?=:[0-9]+(:[0-9]+)?: error)' $t/grow.err | sort -u > $t/grow.bad
  [ -s $t/grow.bad ] || { tail -5 $t/grow.err; exit 1; }
  comm -23 $t/grow.set $t/grow.bad > $t/grow.new; mv $t/grow.new $t/grow.set
  echo "round $i: left $(wc -l < $t/grow.set)"
done
exit 1

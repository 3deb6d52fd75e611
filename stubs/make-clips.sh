#!/usr/bin/env bash
# Writes the stand-in panel's media (run once; the results are committed): stubs/data/clip.ts and
# stubs/data/clip.mp4, two seconds of a 96x54 test picture and a tone, a few KB. Needs ffmpeg.
set -euo pipefail
cd "$(dirname "$0")/data"
ffmpeg -v error -y -f lavfi -i "testsrc2=size=96x54:rate=10:duration=2" \
  -f lavfi -i "sine=frequency=440:sample_rate=22050:duration=2" \
  -c:v libx264 -preset veryslow -crf 40 -pix_fmt yuv420p -g 20 -c:a aac -b:a 16k -ac 1 -shortest clip.ts
ffmpeg -v error -y -i clip.ts -c copy -movflags +faststart clip.mp4

#!/bin/sh
# Stand-in media for stubs.StubServer: makes each title's plain solid-colour clips from
# stubs/data/catalogue.txt with ffmpeg (MP4 files, HLS segments with ffmpeg's plain playlist,
# DASH init+segments with a stream.mpd template whose {BASE} the server fills in, and the MP4
# sample). The clips are committed; run this again only after changing the catalogue.
set -e
cd "$(dirname "$0")"
enc() { # colour size seconds
  echo -f lavfi -i "color=c=0x$1:s=$2:r=5:d=$3" -c:v libx264 -preset veryslow -crf 40 -pix_fmt yuv420p -g 10 \
    -bsf:v filter_units=remove_types=6 -map_metadata -1 -fflags +bitexact
}
ff() { ffmpeg -nostdin -hide_banner -loglevel error -y "$@"; }
grep -v '^#' ../data/catalogue.txt | tail -n +2 | while IFS='|' read -r cid pid name cat streaming dltype qualities files sale mid ptype open adult sitekb sample withdrawn colour; do
  rm -rf "$cid"
  if [ "$sample" = 1 ]; then
    mkdir -p "$cid/sample"
    ff $(enc "$colour" 64x36 2) -movflags +faststart "$cid/sample/001.mp4"
  fi
  for qb in $(echo "$qualities" | tr , ' '); do
    case "${qb%%:*}" in High) q=hd; size=128x72 ;; Middle) q=sd; size=64x36 ;; *) q=ld; size=64x36 ;; esac
    for fs in $(echo "$files" | tr , ' '); do
      f=${fs%%:*}; sec=${fs#*:}
      case "$streaming" in
      mp4)
        mkdir -p "$cid/mp4"
        ff $(enc "$colour" $size "$sec") -movflags +faststart "$cid/mp4/${q}_$f.mp4" ;;
      hls)
        d="$cid/hls/$q/$f"; mkdir -p "$d"
        ff $(enc "$colour" $size "$sec") -f hls -hls_time 2 -hls_list_size 0 -hls_segment_filename "$d/seg%03d.ts" "$d/plain.m3u8"
        sed -i '1a # Stand-in clip for stubs.StubServer: plain segments, encrypted by the server when served.' "$d/plain.m3u8" ;;
      dash)
        d="$cid/dash/$q/$f"; mkdir -p "$d/video/$q"
        ff $(enc "$colour" $size "$sec") -f dash -seg_duration 2 -use_template 1 -use_timeline 0 \
          -init_seg_name init.mp4 -media_seg_name 'seg-$Number$.m4s' "$d/video/$q/out.mpd"
        sed -e "s|<Representation id=\"0\"|<Representation id=\"video/$q\"|" \
            -e 's|initialization="init.mp4"|initialization="{BASE}/$RepresentationID$/init.mp4"|' \
            -e 's|media="seg-|media="{BASE}/$RepresentationID$/seg-|' \
            -e '1a <!-- Stand-in clip for stubs.StubServer: the server puts the media URL in {BASE}. -->' \
            "$d/video/$q/out.mpd" > "$d/stream.mpd"
        rm "$d/video/$q/out.mpd" ;;
      esac
    done
  done
done

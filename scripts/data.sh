#!/usr/bin/env bash
# Lays out WEB's file repository for company GES (GESCON_DATA, default /var/tmp/gescon, as in
# application.properties): the mail templates (tpl), the fonts the PDF reports embed (reports/fonts), the
# logo the reports show (img/logomarca.png, RefCode INFRA.LOGOMARCA) and the folder of the entities' logos
# (exterior/EXT, RefCode INFRA.PATH_EXTERIOR).
set -euo pipefail
here=$(cd "$(dirname "$0")/.." && pwd)
repo=${GESCON_DATA:-/var/tmp/gescon}/repo/ges
mkdir -p "$repo/tpl" "$repo/reports/fonts" "$repo/img" "${GESCON_DATA:-/var/tmp/gescon}/exterior/EXT"
cp -r "$here"/008_gesconsys/src/main/repo/tpl/. "$repo/tpl/"
[ -f "$repo/img/logomarca.png" ] || cp "$here"/008_gesconsys/src/main/resources/META-INF/resources/img/logo_gesconsys.png "$repo/img/logomarca.png"
fonts=/usr/share/fonts/truetype/dejavu
[ -f $fonts/DejaVuSans.ttf ] || { apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y fonts-dejavu-core; }
cp $fonts/DejaVuSans.ttf "$repo/reports/fonts/tahoma.ttf"
cp $fonts/DejaVuSans-Bold.ttf "$repo/reports/fonts/tahomabd.ttf"
cp $fonts/DejaVuSans.ttf "$repo/reports/fonts/Helvetica.ttf"
echo "repository ready: $repo"

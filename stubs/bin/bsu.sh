#!/bin/sh
# Stand-in for the middleware update tool (<BEA home>/utils/bsu/bsu.sh) that
# OPatchSessionHelper.getWlsPatchProfile runs as "bsu.sh -report [-profile_mask=<mask>]".
# It lists the patches of the middleware home from the state file $BSU_STATE, else installed.txt
# next to this script. Lines (# starts a comment):
#   patch <id> [<profile>]       a patch
#   patchset <id> [<profile>]    a patch set
# With -profile_mask only the entries of that profile are listed.
dir=$(cd "$(dirname "$0")" && pwd)
state=${BSU_STATE:-$dir/installed.txt}
report=no
mask=""
for a in "$@"; do
    case "$a" in
        -report) report=yes ;;
        -profile_mask=*) mask=${a#-profile_mask=} ;;
        *) echo "bsu: unknown option $a"; exit 1 ;;
    esac
done
[ $report = yes ] || { echo "usage: bsu.sh -report [-profile_mask=<mask>]"; exit 1; }
echo "Patch report"
echo "============"
[ -f "$state" ] || exit 0
sed -e 's/#.*//' "$state" | awk -v mask="$mask" '
    NF >= 2 && (mask == "" || $3 == mask) {
        if ($1 == "patch") print "Patch ID.........." $2
        else if ($1 == "patchset") print "Patch Set ID......" $2
    }'
exit 0

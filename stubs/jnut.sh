#!/bin/sh
# Stand-in for the NUT launcher jnut.sh, written from its caller: NutPlugin's run-script runs
# "/bin/sh <working dir>/jnut.sh -n -f <script> [args]". Starts a second shell (../jcshell) on the
# script in the same working directory; -n is taken and ignored. Link it into the working
# directory: ln -s <repo>/stubs/jnut.sh .
while getopts nf: o; do [ "$o" = f ] && script=$OPTARG; done
shift $((OPTIND - 1))
exec "$(dirname "$(readlink -f "$0")")/../jcshell" "$script" "$@"

#!/bin/bash
# Stand-in for the profile tool that the actions launch. It prints its arguments, then reports
# one action, named after its first argument without the dash, 1 of 1, to the listener on
# 127.0.0.1 at the port that is its last argument, as writeUTF name, writeInt 1, writeInt 1,
# then writeUTF remoteActionDone.
echo "$@"
name=${1#-}
exec 3<>/dev/tcp/127.0.0.1/${!#} || exit 1
printf "\\x00\\x$(printf %02x ${#name})%s\\x00\\x00\\x00\\x01\\x00\\x00\\x00\\x01\\x00\\x10remoteActionDone" "$name" >&3
exec 3>&-
exit 0

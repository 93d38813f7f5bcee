#!/bin/sh
# Stand-in for a USB drive being plugged in and pulled out (for runs and tests, as root).
#   usb-drive.sh attach [LABEL [IMAGE]]  makes a 16 MB NTFS image (default /tmp/usb-drive.img)
#                                        with LABEL, puts it on a free loop device, prints it
#   usb-drive.sh detach [IMAGE]          unmounts it where mounted and frees its loop device(s)
img_default=/tmp/usb-drive.img
case "$1" in
attach)
	label=${2:-USBDRIVE}; img=${3:-$img_default}
	rm -f "$img" && truncate -s 16M "$img" || exit 1
	/usr/sbin/mkntfs -Q -F -L "$label" "$img" >/dev/null 2>&1 || { echo "mkntfs failed" >&2; exit 1; }
	losetup -f --show "$img"
	;;
detach)
	img=${2:-$img_default}
	for dev in $(losetup -j "$img" | cut -d: -f1); do
		grep "^$dev " /proc/mounts | cut -d' ' -f2 | while read -r mp; do umount "$(printf '%b' "$mp")"; done
		losetup -d "$dev"
	done
	rm -f "$img"
	;;
*)
	echo "usage: $0 attach [LABEL [IMAGE]] | detach [IMAGE]" >&2; exit 2
	;;
esac

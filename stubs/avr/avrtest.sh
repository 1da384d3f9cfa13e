#!/bin/sh
# Plain stand-in for the AVR programmer script (avrtest.bat) that install.AvrSetup runs: no programmer hardware
# is attached, so it only prints what it was asked to do. Arguments as AvrSetup passes them:
#   avrtest.sh COMPORT HEXFILE HARDWARE_TYPE SERIAL_NUMBER PRODUCT_CODE
# AVR_STANDIN_SECONDS (default 2) sets how long it pretends to program, so Cancel can be tried.
echo "AVR stand-in: no programmer is attached; nothing is written."
echo "Port:           $1"
echo "Boot loader:    $2"
echo "Hardware type:  $3"
echo "Serial number:  $4"
echo "Product code:   $5"
if [ -f "$2" ]; then
	echo "Hex file found: $(wc -c < "$2") bytes"
else
	echo "Hex file not found: $2"
fi
# Cancel ends this script only (not its children), so the wait is ended here too.
trap 'kill $! 2>/dev/null; exit 143' TERM
sleep "${AVR_STANDIN_SECONDS:-2}" &
wait $!
echo "Done."

/*
 * Column index constants 0 to 3 for id, mime type, program and group id.
 */
package dornelix.gui;

class MtypeTableColumns {
	final static int COL_ID			=	0;
	final static int COL_MIME_TYPE	=	1;
	final static int COL_PROGRAM	=	2;
	final static int COL_MGRP_ID	=	3;
}

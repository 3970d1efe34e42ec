/*
 * Builds a one-line error message from an error category, a detail code and an optional file name.
 * buildMessage appends a category phrase, then a detail phrase, then the file name in parentheses,
 * and keeps no state between calls.
 */
package jp.co.dalvozo.epub;

public final class ErrorMessage
{
	public enum ErrorType
	{
		INVALID_ARGUMENT,
		EPUB_FILE_ERROR,
		INVALID_MIMETYPE,
		CONTAINER_FILE_ERROR,
		OPF_FILE_ERROR,
		TOC_FILE_ERROR,
		MCC_ERROR,
		DISABLE_SVG,
		MEDIA_TYPE_ERROR,
		OPTIMIZE_ERROR,
	}
	
	/**
	 * NONE has no case in buildMessage, so it adds no text and the message ends after the category
	 * phrase.
	 */
	public enum ErrorDetail
	{
		NONE,
		FILE_READ_ERROR,
		FILE_WRITE_ERROR,
		MISSING_VALID_ROOTFILE_ELEMENT,
		MISSING_METADATA_ELEMENT,
		MISSING_MANIFEST_ITEM_ELEMENT,
		MISSING_MANIFEST_NAV_ITEM_ELEMENT,
		MISSING_SPINE_ITEMREF_ELEMENT,
		SPINE_UNSUPPORTED_MEDIA_TYPE,
		OUT_OF_MEMORY,
	}
	
	/**
	 * Example: OPF_FILE_ERROR, MISSING_METADATA_ELEMENT and "a.opf" give "Analysis error of OPF
	 * file. missing 'metadata' element. (a.opf)". A null errorType or errorDetail makes its switch
	 * throw NullPointerException.
	 */
	public static String buildMessage(ErrorType errorType, ErrorDetail errorDetail, String fileName)
	{
		StringBuilder s = new StringBuilder();
		
		// Each category phrase ends with ". " so the detail phrase can follow it directly.
		switch (errorType)
		{
		case INVALID_ARGUMENT:
			s.append("Invalid argument. ");
			break;
		case EPUB_FILE_ERROR:
			s.append("Analysis error of EPUB file. ");
			break;
		case INVALID_MIMETYPE:
			s.append("Invalid EPUB mimetype. ");
			break;
		case CONTAINER_FILE_ERROR:
			s.append("Analysis error of container file. ");
			break;
		case OPF_FILE_ERROR:
			s.append("Analysis error of OPF file. ");
			break;
		case TOC_FILE_ERROR:
			s.append("Analysis error of NCX or the NAV file. ");
			break;
		case MCC_ERROR:
			s.append("Conversion error of import library. ");
			break;
		case DISABLE_SVG:
			s.append("SVGファイルが含まれているため中止します. ");
			break;
		case MEDIA_TYPE_ERROR:
			s.append("media-type エラー. ");
			break;
		case OPTIMIZE_ERROR:
			s.append("最適化処理エラー. ");
			break;
		}
		
		switch (errorDetail)
		{
		case FILE_READ_ERROR:
			s.append("file read error.");
			break;
		case FILE_WRITE_ERROR:
			s.append("file write error.");
			break;
		case MISSING_VALID_ROOTFILE_ELEMENT:
			s.append("missing valid 'rootfile' element.");
			break;
		case MISSING_METADATA_ELEMENT:
			s.append("missing 'metadata' element.");
			break;
		case MISSING_MANIFEST_ITEM_ELEMENT:
			s.append("missing manifest 'item' element.");
			break;
		case MISSING_MANIFEST_NAV_ITEM_ELEMENT:
			s.append("missing manifest 'nav' property item.");
			break;
		case MISSING_SPINE_ITEMREF_ELEMENT:
			s.append("missing spine 'itemref' element.");
			break;
		case SPINE_UNSUPPORTED_MEDIA_TYPE:
			s.append("spine item with unsupported media-type.");
			break;
		case OUT_OF_MEMORY:
			s.append("メモリが不足しています.");
			break;
		}
		
		// A null file name drops the parenthesized suffix, while an empty one still appends " ()".
		if (fileName != null) {
			s.append(" (");
			s.append(fileName);
			s.append(")");
		}
		
		return s.toString();
	}
}

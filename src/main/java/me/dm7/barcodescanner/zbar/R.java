package me.dm7.barcodescanner.zbar;

public final class R {
    public static final class attr {
        /**  Should scale the viewfinder to fill the parent while maintaining
 aspect 
ratio 

          <p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
          <p>This may also be a reference to a resource (in the form
"<code>@[package:]type:name</code>") or
          theme attribute (in the form
"<code>?[package:][type:]name</code>")
          containing a value of this type.
          */
        public static final int shouldScaleToFill=0x7f0100a0;
    }
    public static final class color {
        public static final int viewfinder_border=0x7f0d0072;
        public static final int viewfinder_laser=0x7f0d0073;
        public static final int viewfinder_mask=0x7f0d0074;
    }
    public static final class integer {
        public static final int viewfinder_border_length=0x7f090000;
        public static final int viewfinder_border_width=0x7f090001;
    }
    public static final class styleable {
        /** Attributes that can be used with a BarcodeScannerView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #BarcodeScannerView_shouldScaleToFill me.dm7.barcodescanner.zbar:shouldScaleToFill}</code></td><td> Should scale the viewfinder to fill the parent while maintaining
 aspect 
ratio </td></tr>
           </table>
           @see #BarcodeScannerView_shouldScaleToFill
         */
        public static final int[] BarcodeScannerView = {
            0x7f0100a0
        };
        /**
          <p>This symbol is the offset where the {@link me.dm7.barcodescanner.zbar.R.attr#shouldScaleToFill}
          attribute's value can be found in the {@link #BarcodeScannerView} array.


          <p>Should scale the viewfinder to fill the parent while maintaining
 aspect 
ratio 

          <p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
          <p>This may also be a reference to a resource (in the form
"<code>@[package:]type:name</code>") or
          theme attribute (in the form
"<code>?[package:][type:]name</code>")
          containing a value of this type.
          @attr name me.dm7.barcodescanner.zbar:shouldScaleToFill
        */
        public static final int BarcodeScannerView_shouldScaleToFill = 0;
    };
}

/*
 * Import settings for KML layers that let the user pick either one KML file or a whole folder of
 * them, and translate between workspace resources and path strings for that choice.
 */
package com.talmetra.formats.kmz;

import com.talmetra.ceui.wizards.LongLatImportParams;
import com.talmetra.coords.CoordSys;

import org.corebounce.caf.Flags;
import org.corebounce.caf.IPathResolver;
import org.corebounce.collections.Tuple2;
import org.corebounce.io.MIME;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;

public class KMLImportParams
    extends LongLatImportParams
    implements IPathResolver
{
    private static final long serialVersionUID = 7835106464176212648L;

    public KMLImportParams()
    {
        super( Flags.Flag.WS_FILE );

        // The File field accepts workspace files with the extensions registered for the KML MIME
        // type, and also workspace directories.
        getFieldInfo( "File" ).set( Flags.Flag.WS_FILE, MIME.getExtensionsForWithoutDot( "application/vnd.google-earth.kml+xml" ) );
        getFieldInfo( "File" ).set( Flags.Flag.WS_DIRECTORY );
    }

    @Override
    public Tuple2<C3DBoundingBox, CoordSys> compBoundingBoxAndCoordSys()
    {
        // Always throws, so these parameters offer no precomputed bounding box or coordinate
        // system.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public IResource resolve( String path )
    {
        if( "*".equals( TextUtilities.getFileNameWithoutExtension( path ) ) )
        {
            return WorkspaceResources.toIContainer( TextUtilities.getParentPath( path ), false );
        }
        else
        {
            return WorkspaceResources.toIResource( path, false );
        }
    }
    
    @Override
    public IContainer defaultContainer()
    {
        return WorkspaceResources.getWorkspaceRoot();
    }
    
    @Override
    public String toString( IResource resource )
    {
        return ( resource instanceof IContainer )
                ? TextUtilities.toString( resource.getFullPath() ) + "/*.kml"
                : TextUtilities.toString( resource.getFullPath() );
    }
    
}

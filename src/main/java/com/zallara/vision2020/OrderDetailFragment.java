/*
 * Shows the header of one order (ids, status, terminals, equipment, agents, ordered-by and
 * customer blocks, first driver and a charges list) and lets the user download the order's
 * documents as a PDF. setPage adapts the layout once per view to the user role from
 * UserPermissions: it hides fields, relabels some, and uses ConstraintSet to re-anchor rows.
 * setContents then fills the views and, for some views, picks a different order field per role so
 * the values match those relabelled labels. The order comes from the arguments or from
 * OrderDetailActivity search results, and both are stored in mOrderDetail, which the download
 * reads for its orderId. Tapping the documents view checks storage permission first, requesting it
 * on API 23+ and resuming the download in onRequestPermissionsResult once it is granted.
 */
package com.zallara.vision2020;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zallara.vision2020.adapters.ChargesAdapter;
import com.zallara.vision2020.models.Driver;
import com.zallara.vision2020.models.OrderDetail;
import com.zallara.vision2020.models.OtherCharges;
import com.zallara.vision2020.models.UserRole;
import com.zallara.vision2020.permissions.DevicePermissions;
import com.zallara.vision2020.permissions.UserPermissions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class OrderDetailFragment extends Fragment implements OrderDetailActivity.OrderDetailSearchListener{

    /**
     * Current order; LoadOrderDocument reads its orderId, so it is set both from the arguments and
     * from each search result.
     */
    private OrderDetail mOrderDetail;
    /**
     * Root ConstraintLayout whose constraints setPage clones, edits and writes back.
     */
    ConstraintLayout clOrderDetail;
    private TextView
            mTvProjectId,
            mTvStatus,
            mTvTerminalLabel,
            mTvTerminal,
            mTvHaulingTerminalLabel,
            mTvHaulingTerminal,
            mTvDistanceLabel,
            mTvDistance,
            mTvTractorLabel,
            mTvTractorId,
            mTvTractorType,
            mTvTrailerLabel,
            mTvTrailerId,
            mTvTrailerType,
            mTvTerminalAgent,
            mTvLoadAgent,
            mTvBrokerAgent,
            mTvPrimaryCommodity,
            mTvOrderedByLabel,
            mTvOrderedBy,
            mTvCustomer,
            mTvDriverLabel,
            mTvDriverId,
            mTvDriverName,
            mTvDocuments;

    RecyclerView mRvCharges;

    /**
     * Rebuilt on every setContents; assembleCharges appends the freight, other and total rows to
     * it in that order.
     */
    ArrayList<OtherCharges> otherChargesArrayList;

    /**
     * Initial timeout in milliseconds for the document download, passed to DefaultRetryPolicy.
     */
    int DOWNLOAD_TIMEOUT_MS = 30000;
    /**
     * Request code that links the storage permission request in DownloadOrderAttachment to the
     * branch in onRequestPermissionsResult.
     */
    private static final int DOWNLOAD_ORDER_DOC = 4;

    public OrderDetailFragment(){
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_order_detail, container, false);
        init(root);
        Bundle args = getArguments();
        // Without arguments the views stay empty until a search result arrives.
        if(args != null){
            mOrderDetail = args.getParcelable("orderDetail");
            setContents(mOrderDetail);
        }
        ((OrderDetailActivity)getActivity()).AddOrderDetailSearchListener(this);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((OrderDetailActivity)getActivity()).RemoveOrderDetailSearchListener(this);
    }

    /**
     * Must run before setContents, which writes to every view bound here; setPage is called last
     * because it changes visibility and constraints of these views.
     */
    private void init(View root) {
        clOrderDetail = root.findViewById(R.id.clOrderDetail);
        mTvProjectId = root.findViewById(R.id.tvProjectId);
        mTvStatus = root.findViewById(R.id.tvStatus);
        mTvTerminalLabel = root.findViewById(R.id.tvTerminalLabel);
        mTvTerminal = root.findViewById(R.id.tvTerminal);
        mTvHaulingTerminalLabel = root.findViewById(R.id.tvHaulingTerminalLabel);
        mTvHaulingTerminal = root.findViewById(R.id.tvHaulingTerminal);
        mTvDistanceLabel = root.findViewById(R.id.tvDistanceLabel);
        mTvDistance = root.findViewById(R.id.tvDistance);
        mTvTractorLabel = root.findViewById(R.id.tvTractorLabel);
        mTvTractorId = root.findViewById(R.id.tvTractorId);
        mTvTractorType = root.findViewById(R.id.tvTractorType);
        mTvTrailerLabel = root.findViewById(R.id.tvTrailerLabel);;
        mTvTrailerId = root.findViewById(R.id.tvTrailerId);
        mTvTrailerType = root.findViewById(R.id.tvTrailerType);
        mTvTerminalAgent = root.findViewById(R.id.tvTerminalAgent);
        mTvLoadAgent = root.findViewById(R.id.tvLoadAgent);
        mTvBrokerAgent = root.findViewById(R.id.tvBrokerAgent);
        mTvPrimaryCommodity = root.findViewById(R.id.tvPrimaryCommodity);
        mTvOrderedBy = root.findViewById(R.id.tvOrderedBy);
        mTvOrderedByLabel = root.findViewById(R.id.tvOrderedByLabel);
        mTvCustomer = root.findViewById(R.id.tvCustomer);
        mTvDriverLabel = root.findViewById(R.id.tvDriverLabel);
        mTvDriverId = root.findViewById(R.id.tvDriverId);
        mTvDriverName = root.findViewById(R.id.tvDriverName);
        mTvDocuments = root.findViewById(R.id.tvDocuments);
        mRvCharges = root.findViewById(R.id.rvOrderDetailCharges);
        setPage();
    }

    private void setPage(){

        // The role is resolved from its stored label; a role that matches none of the four
        // branches below leaves the full layout unchanged.
        UserRole ur = UserRole.findByLabel(UserPermissions.getUserRole());

        // Agents lose the ordered-by rows, and the terminal agent label and value are re-anchored
        // directly below the customer view.
        if(UserRole.AGENT.equals(ur)){
            mTvOrderedBy.setVisibility(View.GONE);
            mTvOrderedByLabel.setVisibility(View.GONE);
            ConstraintSet constraintSet = new ConstraintSet();
            // Cloning copies the layout's current constraints, so only the connections made below
            // change when applyTo writes the set back.
            constraintSet.clone(clOrderDetail);
            constraintSet.connect(R.id.tvTerminalAgentLabel, ConstraintSet.TOP, R.id.tvCustomer, ConstraintSet.BOTTOM);
            constraintSet.connect(R.id.tvTerminalAgent, ConstraintSet.TOP, R.id.tvCustomer, ConstraintSet.BOTTOM);
            constraintSet.applyTo(clOrderDetail);
        }else if(UserRole.BROKER.equals(ur)){
            mTvDistance.setVisibility(View.GONE);
            mTvDistanceLabel.setVisibility(View.GONE);
            mTvHaulingTerminalLabel.setVisibility(View.GONE);
            mTvHaulingTerminal.setVisibility(View.GONE);
            mTvTractorLabel.setVisibility(View.GONE);
            mTvTractorId.setVisibility(View.GONE);
            mTvTractorType.setVisibility(View.GONE);
            mTvTrailerLabel.setVisibility(View.GONE);
            mTvTrailerId.setVisibility(View.GONE);
            mTvTrailerType.setVisibility(View.GONE);
            mTvDriverLabel.setVisibility(View.GONE);
            mTvDriverId.setVisibility(View.GONE);
            mTvDriverName.setVisibility(View.GONE);
            mTvOrderedBy.setVisibility(View.GONE);
            mTvOrderedByLabel.setVisibility(View.GONE);
            mTvTerminalLabel.setText("DISTANCE");
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(clOrderDetail);
            constraintSet.connect(R.id.tvTerminalAgentLabel, ConstraintSet.TOP, R.id.tvCustomer, ConstraintSet.BOTTOM);
            constraintSet.connect(R.id.tvTerminalAgent, ConstraintSet.TOP, R.id.tvCustomer, ConstraintSet.BOTTOM);
            constraintSet.connect(R.id.tvPrimaryCommodityLabel, ConstraintSet.TOP, R.id.tvStatus, ConstraintSet.BOTTOM);
            constraintSet.connect(R.id.tvPrimaryCommodity, ConstraintSet.TOP, R.id.tvStatus, ConstraintSet.BOTTOM);
            constraintSet.applyTo(clOrderDetail);
        }else if(UserRole.OWNER.equals(ur) || UserRole.DRIVER.equals(ur)) {
            mTvDistance.setVisibility(View.GONE);
            mTvDistanceLabel.setVisibility(View.GONE);
            mTvTerminalLabel.setText("DISTANCE");
            mTvHaulingTerminalLabel.setText("TOTAL CHG");
            mTvOrderedBy.setVisibility(View.GONE);
            mTvOrderedByLabel.setVisibility(View.GONE);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(clOrderDetail);
            constraintSet.connect(R.id.tvTerminalAgentLabel, ConstraintSet.TOP, R.id.tvCustomer, ConstraintSet.BOTTOM);
            constraintSet.connect(R.id.tvTerminalAgent, ConstraintSet.TOP, R.id.tvCustomer, ConstraintSet.BOTTOM);
            constraintSet.applyTo(clOrderDetail);
        }else if(UserRole.CUSTOMER.equals(ur)){
            mTvHaulingTerminalLabel.setVisibility(View.GONE);
            mTvHaulingTerminal.setVisibility(View.GONE);
            mTvTerminalLabel.setText("DISTANCE");
            mTvDistance.setVisibility(View.GONE);
            mTvDistanceLabel.setVisibility(View.GONE);

        }
    }

    /**
     * Fills every view from the order and must follow setPage, whose relabelling it matches.
     * Example: for an OWNER, tvHaulingTerminal gets totalCharges and tvTerminal gets distance,
     * fitting the labels TOTAL CHG and DISTANCE. For an AGENT, these views get haulingTerminalId
     * and terminalId under their original labels.
     */
    private void setContents(OrderDetail orderDetail) {
        otherChargesArrayList = new ArrayList<>();
        UserRole ur = UserRole.findByLabel(UserPermissions.getUserRole());

        mTvProjectId.setText(Utility.nullToBlank(orderDetail.projectId));
        // The status is shown upper-cased, so "open" appears as "OPEN".
        mTvStatus.setText(Utility.nullToBlank(orderDetail.status).toUpperCase());
        if(UserRole.OWNER.equals(ur) || UserRole.DRIVER.equals(ur))
            mTvHaulingTerminal.setText(Utility.nullToBlank(orderDetail.totalCharges));
        else
            mTvHaulingTerminal.setText(Utility.nullToBlank(orderDetail.haulingTerminalId));
        // Brokers, owners, drivers and customers see distance in the terminal slot; agents and any
        // unmatched role see terminalId.
        if(UserRole.BROKER.equals(ur) || UserRole.OWNER.equals(ur) || UserRole.DRIVER.equals(ur) || UserRole.CUSTOMER.equals(ur))
            mTvTerminal.setText(Utility.nullToBlank(orderDetail.distance));
        else
            mTvTerminal.setText(Utility.nullToBlank(orderDetail.terminalId));
        mTvDistance.setText(orderDetail.distance);
        mTvPrimaryCommodity.setText(orderDetail.primaryCommodity);
        // orderDetail.tractor and orderDetail.trailer are dereferenced directly and must be
        // non-null here.
        mTvTractorId.setText(Utility.nullToBlank(orderDetail.tractor.tractorId));
        mTvTractorType.setText(Utility.nullToBlank(orderDetail.tractor.tractorType));
        mTvTerminalAgent.setText(Utility.nullToBlank(orderDetail.terminalAgentId));
        mTvLoadAgent.setText(Utility.nullToBlank(orderDetail.loadAgentId));
        mTvBrokerAgent.setText(Utility.nullToBlank(orderDetail.brokerAgentId));
        // A known location name selects the multi-line ordered-by block; otherwise only the
        // contact is shown.
        if(Utility.isNotNull(orderDetail.orderedByLocationName)){
            assembleOrderedByDetail(orderDetail);
        }else{
            mTvOrderedBy.setText(Utility.nullToBlank(orderDetail.orderedByContact));
        }

        mTvTrailerId.setText(Utility.nullToBlank(orderDetail.trailer.trailerId));
        mTvTrailerType.setText(Utility.nullToBlank(orderDetail.trailer.trailerType));
        List<Driver> drivers = orderDetail.drivers;
        // Only the first driver is shown. With no drivers, the driver fields are cleared.
        if (drivers != null && drivers.size() > 0){
            mTvDriverId.setText(drivers.get(0).driverId);
            mTvDriverName.setText(drivers.get(0).name);
        } else {
            mTvDriverId.setText("");
            mTvDriverName.setText("");
        }

        // The listener is set again on every setContents call; each tap starts the permission
        // check and download for whatever order mOrderDetail holds at that moment.
        mTvDocuments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadOrderAttachment();
            }
        });

        // Drivers and owners get no charges list, since their hauling terminal slot already shows
        // the total.
        if(!UserRole.DRIVER.equals(ur) && !UserRole.OWNER.equals(ur))
            assembleCharges(orderDetail);
        assembleCustomerDetail(orderDetail);

        ((OrderDetailActivity) getActivity()).showProgress(false);
    }

    /**
     * Storing the result matters because the documents click and the permission result both read
     * mOrderDetail.
     */
    public void onOrderDetailSearchResult(OrderDetail orderDetail) {
        mOrderDetail = orderDetail;
        setContents(mOrderDetail);
    }

    /**
     * Builds the charge rows: freight first, then each entry of otherCharges in order, then the
     * total. Two other charges give four rows. orderDetail.otherCharges must be non-null for the
     * loop.
     */
    private void assembleCharges(OrderDetail orderDetail) {
        OtherCharges oc = new OtherCharges();
        oc.label = "FREIGHT CHARGES";
        oc.amount = orderDetail.freightCharges;
        otherChargesArrayList.add(oc);
        for(OtherCharges ocTemp: orderDetail.otherCharges)
            otherChargesArrayList.add(ocTemp);

        OtherCharges oc2 = new OtherCharges();
        oc2.label = "TOTAL CHARGES";
        oc2.amount = orderDetail.totalCharges;
        otherChargesArrayList.add(oc2);

        ChargesAdapter adapter = new ChargesAdapter(getActivity(), otherChargesArrayList);
        mRvCharges.setAdapter(adapter);
        mRvCharges.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Tells the RecyclerView that changes to its items do not change its own size.
        mRvCharges.setHasFixedSize(true);
    }

    /**
     * Produces "<location>\n<address>\n<city>, <state> <zip>" plus "\n<contact>" when a contact
     * exists. StringBuilder appends a null part as the text "null".
     */
    private void assembleOrderedByDetail(OrderDetail orderDetail) {
        StringBuilder sb = new StringBuilder();
        sb.append(orderDetail.orderedByLocationName).append("\n");
        sb.append(orderDetail.orderedByAddress).append("\n");
        sb.append(orderDetail.orderedByCity).append(", ");
        sb.append(orderDetail.orderedByState).append(" ");
        sb.append(orderDetail.orderedByZip);
        if(Utility.isNotNull(orderDetail.orderedByContact))
            sb.append("\n").append(orderDetail.orderedByContact);
        mTvOrderedBy.setText(sb.toString());
    }

    /**
     * Produces "( <customerId> ) <name>\n<addr1>\n<city>, <state>"; as in the ordered-by block, a
     * null part appears as "null".
     */
    private void assembleCustomerDetail(OrderDetail orderDetail) {
        StringBuilder sb = new StringBuilder();
        sb.append("( ").append(orderDetail.customerId).append(" ) ");
        sb.append(orderDetail.customerName).append("\n");;
        sb.append(orderDetail.customerAddr1).append("\n");
        sb.append(orderDetail.customerCity).append(", ");
        sb.append(orderDetail.customerState);
        mTvCustomer.setText(sb.toString());
    }

    /**
     * Below API 23 there are no runtime permissions, so the download starts at once. On newer
     * versions, missing drive access triggers a WRITE_EXTERNAL_STORAGE request, and the download
     * resumes only if onRequestPermissionsResult sees it granted.
     */
    public void DownloadOrderAttachment(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!(DevicePermissions.hasDriveAccess())){
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        DOWNLOAD_ORDER_DOC);
            }else{
                LoadOrderDocument();
            }
        }else{
            LoadOrderDocument();
        }
    }

    /**
     * Sends a GET for the order's documents and hands the bytes to SaveAndOpenFile. The body is
     * treated as a PDF unless it is exactly the text "No Documents Found.". mOrderDetail must be
     * set, or reading its orderId throws.
     */
    public void LoadOrderDocument(){

        Uri.Builder builder = new Uri.Builder();
        builder = Uri.parse(getString(R.string.web_service_root)+getString(R.string.order_doc_url)).buildUpon();
        // appendQueryParameter URL-encodes the orderId before adding it to the query string.
        builder.appendQueryParameter("orderId", mOrderDetail.orderId);

        DeviceInputStreamRequest request = new DeviceInputStreamRequest(Request.Method.GET, builder.toString(), new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                // Nothing is shown once the user has left the screen and the fragment is detached.
                if(getContext() == null) return;
                // The bytes are decoded with the platform default charset only to compare them
                // with the server's no-documents message; any other body is saved unchanged.
                String s = new String(response);
                if(s.equals("No Documents Found.")){
                    Toast.makeText(getContext(), "No Documents Found.", Toast.LENGTH_LONG).show();
                }else {
                    SaveAndOpenFile("OrderSummary.pdf", response);
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(getContext() == null) return;
                        // A 401 status is taken as an expired session and opens LoginActivity. Any
                        // other failure, including one with no network response, only shows
                        // "Failed to Connect".
                        if(error.networkResponse != null && error.networkResponse.statusCode == 401) {
                            Toast.makeText(getContext(), "Not authorized. Please log in again", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(getContext(), LoginActivity.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(getContext(), "Failed to Connect", Toast.LENGTH_LONG).show();
                        }
                        Log.d("error", error.getMessage()+ " " + error.getCause());
                    }
                }, null, getContext());
        // One retry with Volley's default backoff multiplier of 1: the first attempt waits 30000
        // ms and the retry waits 30000 + 30000 × 1 = 60000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(DOWNLOAD_TIMEOUT_MS, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The shared queue is obtained with the application context, so it does not hold a
        // reference to this fragment's activity.
        VolleyHttpClient.getInstance(App.getContext()).addToRequestQueue(request);
    }

    /**
     * Writes the PDF to the app's external Downloads directory under a Vision2020 folder, reusing
     * the same file name for each download, then offers it to a PDF viewer. Any exception,
     * including a detached fragment making getContext null, is printed, and nothing is opened.
     */
    private void SaveAndOpenFile(String filename, byte[] data){
        try {

            File file=new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/Vision2020",filename);


            // Creates the Vision2020 folder on first use; an existing folder is left as it is.
            file.getParentFile().mkdirs();

            if(!file.exists()){
                file.delete();
            }

            file.createNewFile();
            //write the bytes in file; a failed write reaches the catch below and nothing is opened
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(data);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(FileProvider.getUriForFile(getContext(),
                    getResources().getString(R.string.file_authority), file), "application/pdf");
            // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // The read grant lets the chosen viewer open the content URI without its own storage
            // permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The chooser lists the PDF-capable apps each time instead of using a remembered
            // default.
            startActivity(Intent.createChooser(intent, "Open File"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only DOWNLOAD_ORDER_DOC is handled. A denial or an empty result array, as on a cancelled
     * dialog, does nothing. The mOrderDetail check keeps LoadOrderDocument from running before any
     * order has been loaded.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case DOWNLOAD_ORDER_DOC:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    if(mOrderDetail != null)
                        LoadOrderDocument();
                }
        }
    }

}
